// Stand-in of the platform annotation: marks a class served as one bean instance.
package kd.wtc.wtbs.common.bean.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SingletonBean {
}
