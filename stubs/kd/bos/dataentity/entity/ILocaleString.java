// Stand-in of the platform interface: a text with one value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.util.Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
