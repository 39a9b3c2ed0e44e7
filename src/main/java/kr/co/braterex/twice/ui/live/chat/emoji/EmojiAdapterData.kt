package kr.co.braterex.twice.ui.live.chat.emoji

/** An emoji of the picker: its name (sent in the chat) and its local image. */
data class EmojiAdapterData(val name: String, val uri: String)
