package com.ralvelix.smartcard.ui.chip

import java.io.Serializable

/** One power step: its label and the register byte for each band (315/433/868/915 MHz). */
data class BaomaData(val value: String, val rate315: Byte, val rate433: Byte, val rate868: Byte, val rate915: Byte) : Serializable
