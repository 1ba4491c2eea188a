/*
 * Maps one CCB error element: number and type come from attributes, the message from the element
 * text. All three are optional and kept as text, so a number such as "002" keeps its leading
 * zeros.
 */
package com.renbera.modules.ccb.model.messages.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;

/**
 * One CCB error, e.g. &lt;error number="002" type="Invalid Parameter"&gt;text&lt;/error&gt;.
 */
@Root(name = "error", strict = false)
public class Error implements Serializable {
    private static final long serialVersionUID = -1L;

    @Attribute(name = "number", required = false)
    public String number;

    @Attribute(name = "type", required = false)
    public String type;

    @Text(required = false)
    public String text;
}
