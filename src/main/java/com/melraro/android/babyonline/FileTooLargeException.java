package com.melraro.android.babyonline;

import java.io.IOException;

/**
 * 文件过大
 */
public class FileTooLargeException extends IOException {
}
