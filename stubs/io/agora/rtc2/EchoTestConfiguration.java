// Stand-in for the Agora RTC SDK's echo test configuration.
package io.agora.rtc2;

public class EchoTestConfiguration {
    public boolean enableAudio = true;
    public boolean enableVideo = true;
    public String token;
    public String channelId;
    public int intervalInSeconds = 2;
}
