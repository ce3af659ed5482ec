// Stand-in of the platform class: the address of this server.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost/ierp";
    }
}
