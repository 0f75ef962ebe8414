/*
 * Holds an optional red-packet id and its money amount, both as text.
 */
package com.jingling.common.bean.caige

data class CaigeRedInfoBean(val red_id: String? = null, val money: String? = null)
