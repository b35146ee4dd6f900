package unnamed;

/**
 * Points a connection URL (the socket's or the HTTP binding's) at the server of the settings: the
 * host and the port of the URL are replaced by the settings' server host and port when these are set.
 */
public class UrlUtils
{

    public static String prepareConnectionUrl(String url)
    {
        Settings settings = App.getSettings();
        if (settings == null || settings.serverHost == null || settings.serverHost.length() == 0)
        {
            return url;
        }
        int start = url.indexOf("://");
        if (start == -1)
        {
            return url;
        }
        start += 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/' && url.charAt(end) != ';')
        {
            end++;
        }
        StringBuffer sb = new StringBuffer(url.substring(0, start)).append(settings.serverHost);
        if (settings.serverPort > 0 && end < url.length() && url.charAt(end) == ':')
        {
            int portEnd = end + 1;
            while (portEnd < url.length() && Character.isDigit(url.charAt(portEnd)))
            {
                portEnd++;
            }
            sb.append(':').append(settings.serverPort);
            end = portEnd;
        }
        return sb.append(url.substring(end)).toString();
    }
}
