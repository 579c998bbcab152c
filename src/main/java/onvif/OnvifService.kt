package onvif

import com.galdara.screens.IpCameraHttpServer

/**
 * SOAP 1.2 answers in the ONVIF device (tds) and media (trt) schemas for the requests the HTTP
 * server recognises: one profile with one video source and one JPEG encoder (the MJPEG feed); no
 * audio and no PTZ.
 */
object OnvifService {
    private fun envelope(body: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"" +
            " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
            "<s:Body>$body</s:Body></s:Envelope>"

    private fun url(ip: String, path: String) = "http://$ip:${IpCameraHttpServer.serverPort}/$path"

    private const val RESOLUTION = "<tt:Width>640</tt:Width><tt:Height>480</tt:Height>"
    private const val SOURCE =
        "token=\"VideoSourceConfig_1\"><tt:Name>VideoSourceConfig_1</tt:Name><tt:UseCount>1</tt:UseCount>" +
            "<tt:SourceToken>VideoSource_1</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\" width=\"640\" height=\"480\"/>"
    private const val ENCODER =
        "token=\"VideoEncoderConfig_1\"><tt:Name>VideoEncoderConfig_1</tt:Name><tt:UseCount>1</tt:UseCount>" +
            "<tt:Encoding>JPEG</tt:Encoding><tt:Resolution>$RESOLUTION</tt:Resolution><tt:Quality>80</tt:Quality>" +
            "<tt:RateControl><tt:FrameRateLimit>30</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval>" +
            "<tt:BitrateLimit>0</tt:BitrateLimit></tt:RateControl><tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type>" +
            "<tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address><tt:Port>0</tt:Port><tt:TTL>0</tt:TTL>" +
            "<tt:AutoStart>false</tt:AutoStart></tt:Multicast><tt:SessionTimeout>PT60S</tt:SessionTimeout>"
    private const val PROFILE =
        "token=\"Profile_1\" fixed=\"true\"><tt:Name>Profile_1</tt:Name>" +
            "<tt:VideoSourceConfiguration $SOURCE</tt:VideoSourceConfiguration>" +
            "<tt:VideoEncoderConfiguration $ENCODER</tt:VideoEncoderConfiguration>"

    private fun mediaUri(response: String, ip: String) = envelope(
        "<trt:$response><trt:MediaUri><tt:Uri>${url(ip, "videofeed")}</tt:Uri>" +
            "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>" +
            "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:$response>"
    )

    fun getDeviceInformation(manufacturer: String, model: String, firmware: String, serial: String, hardwareId: String) =
        envelope(
            "<tds:GetDeviceInformationResponse><tds:Manufacturer>$manufacturer</tds:Manufacturer><tds:Model>$model</tds:Model>" +
                "<tds:FirmwareVersion>$firmware</tds:FirmwareVersion><tds:SerialNumber>$serial</tds:SerialNumber>" +
                "<tds:HardwareId>$hardwareId</tds:HardwareId></tds:GetDeviceInformationResponse>"
        )

    fun getCapabilities(ip: String) = envelope(
        "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>${url(ip, "onvif/device_service")}</tt:XAddr>" +
            "</tt:Device><tt:Media><tt:XAddr>${url(ip, "onvif/media_service")}</tt:XAddr><tt:StreamingCapabilities>" +
            "<tt:RTPMulticast>false</tt:RTPMulticast><tt:RTP_TCP>false</tt:RTP_TCP><tt:RTP_RTSP_TCP>false</tt:RTP_RTSP_TCP>" +
            "</tt:StreamingCapabilities></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>"
    )

    fun getServices(ip: String) = envelope(
        "<tds:GetServicesResponse>" + listOf("device" to "device_service", "media" to "media_service").joinToString("") {
            "<tds:Service><tds:Namespace>http://www.onvif.org/ver10/${it.first}/wsdl</tds:Namespace>" +
                "<tds:XAddr>${url(ip, "onvif/" + it.second)}</tds:XAddr><tds:Version><tt:Major>2</tt:Major>" +
                "<tt:Minor>0</tt:Minor></tds:Version></tds:Service>"
        } + "</tds:GetServicesResponse>"
    )

    fun getNetworkInterfaces(ip: String) = envelope(
        "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"wlan0\"><tt:Enabled>true</tt:Enabled>" +
            "<tt:IPv4><tt:Enabled>true</tt:Enabled><tt:Config><tt:FromDHCP><tt:Address>$ip</tt:Address>" +
            "<tt:PrefixLength>24</tt:PrefixLength></tt:FromDHCP><tt:DHCP>true</tt:DHCP></tt:Config></tt:IPv4>" +
            "</tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>"
    )

    fun getStreamUri(ip: String) = mediaUri("GetStreamUriResponse", ip)

    fun getSnapshotUri(ip: String) = mediaUri("GetSnapshotUriResponse", ip)

    fun createProfile() = envelope("<trt:CreateProfileResponse><trt:Profile $PROFILE</trt:Profile></trt:CreateProfileResponse>")

    val scopes = envelope(
        "<tds:GetScopesResponse>" + listOf("type/video_encoder", "hardware/Android", "name/IP%20Phone%20Camera", "location/global")
            .joinToString("") {
                "<tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>onvif://www.onvif.org/$it</tt:ScopeItem></tds:Scopes>"
            } + "</tds:GetScopesResponse>"
    )
    val dns = envelope(
        "<tds:GetDNSResponse><tds:DNSInformation><tt:FromDHCP>true</tt:FromDHCP></tds:DNSInformation></tds:GetDNSResponse>"
    )
    val nodes = envelope("<tptz:GetNodesResponse/>")
    val profiles = envelope("<trt:GetProfilesResponse><trt:Profiles $PROFILE</trt:Profiles></trt:GetProfilesResponse>")
    val profile = envelope("<trt:GetProfileResponse><trt:Profile $PROFILE</trt:Profile></trt:GetProfileResponse>")
    val videoSources = envelope(
        "<trt:GetVideoSourcesResponse><trt:VideoSources token=\"VideoSource_1\"><tt:Framerate>30</tt:Framerate>" +
            "<tt:Resolution>$RESOLUTION</tt:Resolution></trt:VideoSources></trt:GetVideoSourcesResponse>"
    )
    val videoSourcesConfiguration = envelope(
        "<trt:GetVideoSourceConfigurationResponse><trt:Configuration $SOURCE</trt:Configuration>" +
            "</trt:GetVideoSourceConfigurationResponse>"
    )
    val videoSourcesConfigurations = envelope(
        "<trt:GetVideoSourceConfigurationsResponse><trt:Configurations $SOURCE</trt:Configurations>" +
            "</trt:GetVideoSourceConfigurationsResponse>"
    )
    val videoEncoderConfigurations = envelope(
        "<trt:GetVideoEncoderConfigurationsResponse><trt:Configurations $ENCODER</trt:Configurations>" +
            "</trt:GetVideoEncoderConfigurationsResponse>"
    )
    val videoEncoderConfigurationOptions = envelope(
        "<trt:GetVideoEncoderConfigurationOptionsResponse><trt:Options><tt:QualityRange><tt:Min>0</tt:Min><tt:Max>100</tt:Max>" +
            "</tt:QualityRange><tt:JPEG><tt:ResolutionsAvailable>$RESOLUTION</tt:ResolutionsAvailable><tt:FrameRateRange>" +
            "<tt:Min>1</tt:Min><tt:Max>30</tt:Max></tt:FrameRateRange><tt:EncodingIntervalRange><tt:Min>1</tt:Min>" +
            "<tt:Max>1</tt:Max></tt:EncodingIntervalRange></tt:JPEG></trt:Options></trt:GetVideoEncoderConfigurationOptionsResponse>"
    )
    val setVideoEncoderConfiguration = envelope("<trt:SetVideoEncoderConfigurationResponse/>")
    val audioSources = envelope("<trt:GetAudioSourcesResponse/>")
    val audioSourceConfiguration = envelope("<trt:GetAudioSourceConfigurationsResponse/>")
    val audioEncoderConfigurations = envelope("<trt:GetAudioEncoderConfigurationsResponse/>")
}
