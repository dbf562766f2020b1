// Stand-in for EaseUI (com.hyphenate.easeui): supplies custom chat rows (the stand-in chat list
// only draws its own text rows, so a provider is asked for but not used).
package com.hyphenate.easeui.widget.chatrow;

public interface EaseCustomChatRowProvider {
}
