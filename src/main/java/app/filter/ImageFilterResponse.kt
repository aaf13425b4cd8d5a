package app.filter

interface ImageFilterResponse {
    /** [result]: a JSON array of the saved images' paths, the input path last. */
    fun onSuccess(result: String)

    /** The cartoon filter failed. */
    fun onFailure()
}
