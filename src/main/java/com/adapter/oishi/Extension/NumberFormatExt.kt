package com.adapter.oishi.Extension

/**
 * The same grouping as String.numberFormat, called as a plain function: numberFormat("1234")
 * gives "1,234"; text that is not an Int comes back unchanged.
 */
public fun numberFormat(number: String): String {
    return number.numberFormat()
}
