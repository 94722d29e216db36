/*
 * Provides a time-of-day text field that keeps only the raw digits in state and draws them with
 * separators through a VisualTransformation. HourMaskField limits input to nine digits, and
 * digitsToHourString inserts the separators. HourMask maps cursor positions between the digit
 * string and the shown text, so the cursor steps over the inserted characters. Callers keep the
 * digit string and format it themselves when they need hh:mm:ss.mmm text.
 */
package com.example.p1registro

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** A time of day typed as up to 9 digits (hhmmssmmm) and shown as hh:mm:ss.mmm. */
@Composable
fun HourMaskField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    // Digits past the ninth are dropped, so pasting a longer string keeps only its first nine
    // digits.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(9)) },
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        visualTransformation = HourMask,
        modifier = modifier
    )
}

/** "123456789" -> "12:34:56.789"; a shorter entry gets only the separators its digits reach. */
fun digitsToHourString(digits: String): String = buildString {
    // Each separator is appended just before the digit at its index, so none is left dangling
    // after the last digit: "123" becomes "12:3" and "12" stays "12".
    digits.forEachIndexed { i, c ->
        when (i) {
            2, 4 -> append(':')
            6 -> append('.')
        }
        append(c)
    }
}

internal object HourMask : VisualTransformation {
    /**
     * Example: the digits "1234" show as "12:34"; cursor offset 4 in the digits maps to 4 + 1 = 5
     * in the shown text, and 5 maps back to 5 - 1 = 4.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(AnnotatedString(digitsToHourString(text.text)), object : OffsetMapping {
            // A separator sits before the digits at 2, 4 and 6, and at 2, 5 and 8 in the shown text.
            override fun originalToTransformed(offset: Int) = offset + listOf(2, 4, 6).count { offset > it }
            override fun transformedToOriginal(offset: Int) = offset - listOf(2, 5, 8).count { offset > it }
        })
}
