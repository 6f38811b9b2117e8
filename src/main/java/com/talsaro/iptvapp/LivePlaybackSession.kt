/*
 * Keeps one process-wide live playback session in a singleton object: start stores a copy of a
 * folder's channel list and a clamped selection. syncToStream and move then change the shared
 * current index, and the getters read it. Until start receives a non-empty list, move and
 * syncToStream return null.
 */
package com.talsaro.iptvapp

object LivePlaybackSession {

    private var folderId: String = ""

    private var folderName: String = ""

    private var channels: List<LiveChannel> = emptyList()
    private var currentIndex: Int = -1

    fun start(
        folderId: String,
        folderName: String,
        channels: List<LiveChannel>,
        selectedIndex: Int
    ) {
        this.folderId = folderId
        this.folderName = folderName
        this.channels = channels.toList()

        currentIndex = if (this.channels.isEmpty()) {
            -1
        } else {
            // An out-of-range selection is clamped; for example, 9 with 5 channels becomes 4, and
            // -2 becomes 0.
            selectedIndex.coerceIn(0, this.channels.lastIndex)
        }
    }

    fun syncToStream(streamId: String): LiveChannel? {
        if (streamId.isBlank() || channels.isEmpty()) return null
        val index = channels.indexOfFirst { it.id == streamId }
        if (index < 0) return null
        currentIndex = index
        return channels[index]
    }

    fun move(delta: Int): LiveChannel? {
        if (channels.isEmpty()) return null
        // An invalid index is reset to 0 before the step is applied, so the step is counted from
        // the first channel.
        if (currentIndex !in channels.indices) {
            currentIndex = 0
        }

        // Wraps in both directions; adding size corrects Kotlin's negative remainder, e.g. index
        // 0, delta -1, size 5 gives (-1 % 5 + 5) % 5 = 4.
        currentIndex = ((currentIndex + delta) % channels.size + channels.size) % channels.size
        return channels[currentIndex]
    }

    fun currentChannel(): LiveChannel? = channels.getOrNull(currentIndex)

    fun currentIndex(): Int = currentIndex

    fun totalChannels(): Int = channels.size

    fun folderId(): String = folderId

    fun folderName(): String = folderName

    fun hasSession(): Boolean = channels.isNotEmpty() && currentIndex in channels.indices
}
