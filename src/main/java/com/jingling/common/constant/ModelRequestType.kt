/*
 * Enumerates four model request kinds; the values carry no data of their own.
 */
package com.jingling.common.constant

enum class ModelRequestType { NEW_YI_DUN_VERIFY_MODEL, NEW_USER_AUTH_MODEL, NEW_YI_DUN_VERIFY_ERROR_MODEL, NEW_TI_XIAN_MODEL }
