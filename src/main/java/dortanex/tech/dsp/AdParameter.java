/*
 * Holds one ad unit's format, name and value as plain strings, each null until its setter runs.
 * AdData stores one of these as its ad info.
 */
package dortanex.tech.dsp;

/**
 * Информация о рекламном блоке.
 */
public final class AdParameter
{

    private String format;

    private String name;

    private String value;

    public String getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
