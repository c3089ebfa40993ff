/*
 * Marks who wrote a chat message; Repository sends USER as "user" and AI as "model".
 */
package com.example.data

enum class MessageSender {
    USER,
    AI
}
