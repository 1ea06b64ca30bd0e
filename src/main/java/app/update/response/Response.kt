package app.update.response

import com.google.gson.annotations.SerializedName

/** The SDK config served for an app token. */
class Response {
    @SerializedName("shareLink")
    val shareLink: String = ""
}
