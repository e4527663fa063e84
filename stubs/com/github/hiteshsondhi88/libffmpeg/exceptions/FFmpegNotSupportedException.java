// Part of the stubs/ replacement for FFmpegAndroid, whose ffmpeg binaries run only on Android devices.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
