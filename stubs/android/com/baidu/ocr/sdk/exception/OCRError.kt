// Stand-in for the Baidu OCR SDK's error: the reason a request failed.
package com.baidu.ocr.sdk.exception

class OCRError(message: String) : Exception(message)
