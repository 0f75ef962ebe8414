// Stand-in for the drama content SDK's item.
package com.bytedance.sdk.dp

class DPDrama(val id: Long, val index: Int, val total: Int)
