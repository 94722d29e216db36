package com.example.p1registro

// Phases without an order go last
class FaseOrdenComparator : Comparator<FaseDto> {
    override fun compare(a: FaseDto, b: FaseDto): Int {
        // A null orden ties with an explicit Int.MAX_VALUE orden.
        val ra = a.orden ?: Int.MAX_VALUE
        val rb = b.orden ?: Int.MAX_VALUE
        return compareValues(ra, rb)
    }
}
