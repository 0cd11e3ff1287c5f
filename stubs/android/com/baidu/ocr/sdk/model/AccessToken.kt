// Stand-in for the Baidu OCR SDK's access token; the stand-in service never issues one.
package com.baidu.ocr.sdk.model

class AccessToken
