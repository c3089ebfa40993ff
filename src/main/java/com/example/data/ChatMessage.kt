/*
 * Immutable chat message pairing a MessageSender with its text and a string timestamp.
 */
package com.example.data

data class ChatMessage(
    val id: String,
    val sender: MessageSender,
    val text: String,
    val timestamp: String
)
