// Stand-in of the platform interface: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Long getLong(String name);

    Integer getInteger(String name);

    String getString(String name);

    Date getDate(String name);

    BigDecimal getBigDecimal(String name);

    Boolean getBoolean(String name);
}
