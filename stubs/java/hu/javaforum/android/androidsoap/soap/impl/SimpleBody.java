// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.soap.impl.SimpleBody: the
// envelope's body, one operation element holding one child element per parameter, the value as text.
package hu.javaforum.android.androidsoap.soap.impl;

import java.util.Map;

public class SimpleBody {

    private final String operation;
    private final Map<String, ?> parameters;

    /**
     * @param operation the operation element's name; a prefix ("urn:home") is bound to the envelope's
     *                  namespace, a name without one gets that namespace as its default
     */
    public SimpleBody(String operation, Map<String, ?> parameters) {
        this.operation = operation;
        this.parameters = parameters;
    }

    void writeTo(StringBuilder xml, String namespace) {
        int colon = operation.indexOf(':');
        String name = operation;
        String declaration = "";
        if (namespace == null || namespace.isEmpty()) {
            name = operation.substring(colon + 1);
        } else if (colon > 0) {
            declaration = " xmlns:" + operation.substring(0, colon) + "=\"" + escape(namespace) + "\"";
        } else {
            declaration = " xmlns=\"" + escape(namespace) + "\"";
        }
        xml.append('<').append(name).append(declaration).append('>');
        if (parameters != null) {
            for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
                if (parameter.getValue() == null) {
                    xml.append('<').append(parameter.getKey()).append("/>");
                } else {
                    xml.append('<').append(parameter.getKey()).append('>')
                            .append(escape(String.valueOf(parameter.getValue())))
                            .append("</").append(parameter.getKey()).append('>');
                }
            }
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
