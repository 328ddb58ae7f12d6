// Stand-in for ZenScript's stanhebben.zenscript.annotations.ZenGetter (outside code, served by no registry): only what the mod uses.
package stanhebben.zenscript.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ZenGetter {

    String value() default "";
}
