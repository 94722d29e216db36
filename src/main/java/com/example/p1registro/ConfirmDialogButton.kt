/*
 * Renders the "Sí, eliminar" confirm button: a click sets the shared showConfirm state to false,
 * then runs and clears whatever action pendingAction holds, so each stored action fires at most
 * once.
 */
package com.example.p1registro

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ConfirmDialogButton(
    private val showConfirm: MutableState<Boolean>,
    private val pendingAction: MutableState<(() -> Unit)?>
) {
    /**
     * Being an operator invoke, the instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                // Close the dialog, run the pending action once and clear it
                showConfirm.value = false
                pendingAction.value?.invoke()
                pendingAction.value = null
            }
        ) {
            Text("Sí, eliminar")
        }
    }
}
