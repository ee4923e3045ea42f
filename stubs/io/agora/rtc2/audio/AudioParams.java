// Stand-in for the Agora RTC SDK's audio frame parameters; the app's observer returns none.
package io.agora.rtc2.audio;

public class AudioParams {
}
