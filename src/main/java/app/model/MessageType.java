/*
 * Kinds of chat message content; each ordinal follows declaration order.
 */
package app.model;

/**
 * 消息类型
 */
public enum MessageType {
	Text,
	Face,
	Picture,
	Audio,
	VoiceBook,
	Other_type,
	ToText,
	ToMore,
	QA,
	Redpack,
	Video,
	VideoCover;
}
