package com.alterel.xcamera.analytics.event;

/**
 * The hot-text click event, sent from the emoji editor.
 */
public class EmotionEditClickReport extends HottextClickReport {

	public void reportEmotionEditClick(byte source, byte switch_value,
			byte similarity, String text_content, String text_color,
			byte src, byte scene) {
		reportHottextClick(source, switch_value, similarity, text_content, text_color, src, scene);
	}
}
