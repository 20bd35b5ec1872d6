package app.agent

/**
 * One screencast frame of the agent's browser.
 *
 * @property data the frame as base64-encoded JPEG
 * @property width the page width the frame shows, in CSS pixels
 * @property height the page height the frame shows, in CSS pixels
 */
data class LiveFrame(val data: String, val width: Int, val height: Int)
