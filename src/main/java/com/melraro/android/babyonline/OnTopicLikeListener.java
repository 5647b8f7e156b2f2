/*
 * Callback pair for a topic's like button, each naming the topic by index.
 */
package com.melraro.android.babyonline;

/**
 * 接口,按下喜欢键监听
 */
interface OnTopicLikeListener {
    void onLike(int idx);
    void onLiked(int idx);
}
