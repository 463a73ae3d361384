package com.vellenix.android

private object HexByteFormatter: (Number) -> CharSequence {
    private fun toHex(n: Byte): CharSequence {
        return String.format("%02x", n)
    }

    override fun invoke(p1: Number): CharSequence {
        // toByte keeps only the low 8 bits, so 255 gives ff and 300 gives 2c.
        return toHex(p1.toByte())
    }
}
