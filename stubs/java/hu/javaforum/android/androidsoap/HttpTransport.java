// Stand-in for the androidsoap library's hu.javaforum.android.androidsoap.HttpTransport: a small SOAP 1.1
// client. It posts the envelope to the URL and maps the reply onto the result class by reflection: the first
// element in the reply's soap Body (the operation's response element) is the result; its child elements
// fill the fields of the same name (declared in the class or its superclasses). Text becomes String, int,
// long, boolean, double or their boxed types; a field of another class is filled the same way from its
// element; a List<X> field collects every child element of its name as an X.
package hu.javaforum.android.androidsoap;

import hu.javaforum.android.androidsoap.soap.Envelope;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransport implements Transport {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    private final String url;

    public HttpTransport(String url) {
        this.url = url;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T call(Envelope envelope, Class<T> resultClass, HashMap<String, String> headers) throws Exception {
        byte[] request = envelope.toXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Element response = null;
            if (in != null) {
                try {
                    response = responseElement(in);
                } catch (SAXException e) {
                    // An error page that is not XML is reported by its status below.
                    if (status == HttpURLConnection.HTTP_OK) {
                        throw e;
                    }
                } finally {
                    in.close();
                }
            }
            if (response != null && "Fault".equals(localName(response))) {
                Element faultString = firstChild(response, "faultstring");
                throw new Exception("SOAP fault: " + (faultString != null ? faultString : response).getTextContent().trim());
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("SOAP call to " + url + " failed: HTTP " + status + " " + connection.getResponseMessage());
            }
            if (response == null) {
                throw new Exception("SOAP reply from " + url + " has no element in its Body");
            }
            return (T) read(response, resultClass);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The first element inside the reply's soap Body, or null when there is none.
     */
    private static Element responseElement(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = firstChild(root, "Body");
        return body == null ? null : firstChild(body, null);
    }

    /**
     * The first child element with the local name, or the first child element at all when name is null.
     */
    private static Element firstChild(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(node)))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    @SuppressWarnings("unchecked")
    private static Object read(Element element, Type type) throws Exception {
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if ("true".equals(element.getAttributeNS(XSI_NAMESPACE, "nil"))) {
            return null;
        }
        if (cls == String.class || cls.isPrimitive() || Number.class.isAssignableFrom(cls) || cls == Boolean.class) {
            return convert(element.getTextContent(), cls);
        }
        Constructor<?> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Field field = findField(cls, localName(node));
            if (field == null) {
                continue;
            }
            field.setAccessible(true);
            if (List.class.isAssignableFrom(field.getType())) {
                List<Object> list = (List<Object>) field.get(bean);
                if (list == null) {
                    list = new ArrayList<Object>();
                    field.set(bean, list);
                }
                Type itemType = field.getGenericType() instanceof ParameterizedType
                        ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : String.class;
                list.add(read((Element) node, itemType));
            } else {
                Object value = read((Element) node, field.getGenericType());
                // An empty or nil element leaves a primitive field at its default.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(bean, value);
                }
            }
        }
        return bean;
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Text as the type; empty text is null for every type but String.
     */
    private static Object convert(String text, Class<?> cls) {
        if (cls == String.class) {
            return text;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        if (cls == int.class || cls == Integer.class) {
            return Integer.valueOf(value);
        }
        if (cls == long.class || cls == Long.class) {
            return Long.valueOf(value);
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return value.equalsIgnoreCase("true") || value.equals("1");
        }
        if (cls == double.class || cls == Double.class) {
            return Double.valueOf(value);
        }
        throw new IllegalArgumentException("SOAP reply value of unsupported type " + cls.getName() + ": " + value);
    }
}
