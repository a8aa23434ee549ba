/*
 * Stand-in for the host platform's object-to-node mapper: a DAO that stores objects in the
 * repository by reflection.
 */
package org.mule.galaxy.impl.jcr.onm;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionFactoryUtils;

/**
 * Stores each object as a node below the root node "/&lt;rootNodeName&gt;" (or below the node
 * {@link #getNodeForObject} picks there), one entry per non-static, non-transient field of the
 * class and its superclasses, named after the field:
 * <ul>
 * <li>Strings, numbers, booleans, characters, enums (by constant name), Dates and Calendars are
 * properties, so an XPath predicate such as {@code @type = 'X'} or {@code timestamp > 5} finds
 * them;</li>
 * <li>a collection is a child node whose multi-valued {@code id} property holds the elements (they
 * are mostly ids of other objects, so <code>&#42;/@id = 'X'</code> finds the object holding X);</li>
 * <li>a map is a child node with one property per entry;</li>
 * <li>any other object is a child node holding its own fields, so
 * {@code serverTypeDestination/@id = 'X'} finds it.</li>
 * </ul>
 * A null value is not stored, and a value that is not stored leaves the field as the no-arg
 * constructor set it. The object's own {@code id} field, if it has one, is not stored: it is the
 * node's identifier. With generated ids the node is named by a random UUID, otherwise by
 * {@link #generateNodeName}, which then must be unique among its siblings.
 * <p>
 * Every call runs in {@link JcrUtil#doInTransaction}, so inside a transaction it uses that
 * transaction's session; changes are saved at once, so queries see them.
 */
public abstract class AbstractReflectionDao<T> implements Dao<T> {

    private static final String NT_UNSTRUCTURED = "nt:unstructured";

    /** The property of a collection's node that holds the elements. */
    private static final String ELEMENTS = "id";

    protected final Log logger = LogFactory.getLog(getClass());

    private final Class<T> type;
    private final String rootNodeName;
    private final boolean generateIds;
    private final Field idField;
    private final Lock lock = new ReentrantLock();
    private SessionFactory sessionFactory;

    protected AbstractReflectionDao(Class<T> type, String rootNodeName, boolean generateIds) throws Exception {
        // fails early when the objects cannot be created when read back
        type.getDeclaredConstructor();
        this.type = type;
        this.rootNodeName = rootNodeName;
        this.generateIds = generateIds;
        this.idField = findIdField(type);
    }

    /**
     * Creates the root node; subclasses may do more in {@link #doInitializeInJcrTransaction}.
     */
    public void initialize() throws Exception {
        execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                doInitializeInJcrTransaction(session);
                return null;
            }
        });
    }

    protected void doInitializeInJcrTransaction(Session session) throws RepositoryException {
        getObjectsNode(session);
    }

    @SuppressWarnings("unchecked")
    public T get(final String id) throws NotFoundException {
        T t = (T) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                return node != null ? build(node) : null;
            }
        });
        if (t == null) {
            throw new NotFoundException(id);
        }
        return t;
    }

    public void save(final T t) throws DuplicateItemException, NotFoundException {
        GalaxyException failure = (GalaxyException) executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                String id = getId(t);
                Node node;
                if (id == null) {
                    Node parent = getNodeForObject(getObjectsNode(session), t);
                    String name = generateIds ? UUID.randomUUID().toString() : generateNodeName(t);
                    if (parent.hasNode(name)) {
                        return new DuplicateItemException(getObjectNodeName(t));
                    }
                    node = parent.addNode(name, getNodeType());
                } else {
                    node = findNode(session, id);
                    if (node == null) {
                        return new NotFoundException(id);
                    }
                    if (!generateIds && !generateNodeName(t).equals(node.getName())) {
                        // renamed
                        Node parent = node.getParent();
                        if (parent.hasNode(generateNodeName(t))) {
                            return new DuplicateItemException(getObjectNodeName(t));
                        }
                        session.move(node.getPath(), parent.getPath() + "/" + generateNodeName(t));
                    }
                }

                try {
                    persist(t, node, session);
                } catch (RepositoryException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RepositoryException(e);
                }
                session.save();
                setId(t, node.getIdentifier());
                return null;
            }
        });

        if (failure instanceof DuplicateItemException) {
            throw (DuplicateItemException) failure;
        }
        if (failure instanceof NotFoundException) {
            throw (NotFoundException) failure;
        }
    }

    public void delete(final String id) {
        executeLocked(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = findNode(session, id);
                if (node != null) {
                    node.remove();
                    session.save();
                }
                return null;
            }
        });
    }

    public List<T> listAll() {
        return doQuery(createQuery(null, null, false));
    }

    public List<T> find(Map<String, Object> criteria) {
        return doQuery(createQuery(criteria, null, false));
    }

    public List<T> find(String property, String value) {
        return find(Collections.<String, Object>singletonMap(property, value));
    }

    public long count(Map<String, Object> criteria) {
        return doQuery(createQuery(criteria, null, false), 0, 0).getTotal();
    }

    public Results<T> find(Map<String, Object> criteria, int start, int limit) {
        return doQuery(createQuery(criteria, null, false), start, limit);
    }

    public Results<T> find(Map<String, Object> criteria, String sortField, boolean ascending, int start, int count) {
        return doQuery(createQuery(criteria, sortField, ascending), start, count);
    }

    /**
     * The node name of a new object when ids are not generated; a random UUID by default.
     */
    protected String generateNodeName(T t) {
        return UUID.randomUUID().toString();
    }

    /**
     * The name the object is known by, as reported when it is a duplicate.
     */
    protected String getObjectNodeName(T t) {
        return generateNodeName(t);
    }

    /**
     * Writes the object's fields to its node.
     */
    protected void persist(T t, Node node, Session session) throws Exception {
        writeFields(t, node);
    }

    /**
     * The node a new object is added to; the root node itself by default.
     */
    protected Node getNodeForObject(Node parent, T t) throws RepositoryException {
        return parent;
    }

    /**
     * The node type of the object nodes. Objects of a type other than nt:unstructured may lie
     * anywhere below the root node; others lie directly below the node
     * {@link #getNodeForObject} returns for them.
     */
    protected String getNodeType() {
        return NT_UNSTRUCTURED;
    }

    /**
     * The root node, added if missing.
     */
    protected Node getObjectsNode(Session session) throws RepositoryException {
        return JcrUtil.getOrCreate(session.getRootNode(), rootNodeName);
    }

    /**
     * The objects the XPath query finds.
     */
    protected List<T> doQuery(String stmt) {
        return doQuery(stmt, 0, -1).getData();
    }

    /**
     * A page of the objects the XPath query finds: count objects from start on (all of them for a
     * negative count), with the number of all matches.
     */
    @SuppressWarnings("unchecked")
    protected Results<T> doQuery(final String stmt, final int start, final int count) {
        return (Results<T>) execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                NodeIterator nodes = query(session, stmt).getNodes();
                List<T> data = new ArrayList<T>();
                long index = 0;
                while (nodes.hasNext()) {
                    Node node = nodes.nextNode();
                    if (index >= start && (count < 0 || index < (long) start + count)) {
                        data.add(build(node));
                    }
                    index++;
                }
                return new Results<T>(data, index);
            }
        });
    }

    /**
     * Runs the XPath query in the session of the current transaction, so it must be called inside
     * one (e.g. in {@link #executeLocked}).
     */
    protected QueryResult query(String stmt) throws RepositoryException {
        return query(SessionFactoryUtils.getSession(sessionFactory, false), stmt);
    }

    /**
     * Runs the callback in a transaction, one thread of this DAO at a time.
     */
    protected Object executeLocked(JcrCallback callback) {
        lock.lock();
        try {
            return execute(callback);
        } finally {
            lock.unlock();
        }
    }

    /**
     * An XPath predicate that all the criteria hold: {@code @name = 'value'} joined by "and".
     * Enums compare by constant name, numbers as numbers, and a null value asks for a missing
     * property.
     */
    protected String createPredicate(Map<String, Object> criteria) {
        StringBuilder predicate = new StringBuilder();
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            if (predicate.length() > 0) {
                predicate.append(" and ");
            }
            Object value = criterion.getValue();
            if (value == null) {
                predicate.append("not(@").append(criterion.getKey()).append(")");
            } else if (value instanceof Number) {
                predicate.append("@").append(criterion.getKey()).append(" = ").append(value);
            } else {
                String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
                predicate.append("@").append(criterion.getKey())
                    .append(" = '").append(text.replace("'", "''")).append("'");
            }
        }
        return predicate.toString();
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Object execute(JcrCallback callback) {
        try {
            return JcrUtil.doInTransaction(sessionFactory, callback);
        } catch (RepositoryException e) {
            throw SessionFactoryUtils.translateException(e);
        } catch (IOException e) {
            throw SessionFactoryUtils.translateException(e);
        }
    }

    private static QueryResult query(Session session, String stmt) throws RepositoryException {
        return session.getWorkspace().getQueryManager().createQuery(stmt, Query.XPATH).execute();
    }

    private String createQuery(Map<String, Object> criteria, String sortField, boolean ascending) {
        StringBuilder query = new StringBuilder("/jcr:root/").append(ISO9075.encode(rootNodeName));
        if (NT_UNSTRUCTURED.equals(getNodeType())) {
            query.append("/*");
        } else {
            query.append("//element(*, ").append(getNodeType()).append(")");
        }
        if (criteria != null && !criteria.isEmpty()) {
            query.append("[").append(createPredicate(criteria)).append("]");
        }
        if (sortField != null) {
            query.append(" order by @").append(sortField).append(ascending ? " ascending" : " descending");
        }
        return query.toString();
    }

    /**
     * The object node of that identifier, or null if there is none below the root node.
     */
    private Node findNode(Session session, String id) throws RepositoryException {
        Node node = JcrUtil.findNodeByIdentifier(session, id);
        return node != null && node.getPath().startsWith(getObjectsNode(session).getPath() + "/") ? node : null;
    }

    private T build(Node node) throws RepositoryException {
        T t = newInstance(type);
        readFields(t, node);
        if (idField != null) {
            setField(idField, t, node.getIdentifier());
        }
        return t;
    }

    private String getId(T t) throws RepositoryException {
        Object id = idField != null ? getField(idField, t) : null;
        return id != null ? id.toString() : null;
    }

    private void setId(T t, String id) throws RepositoryException {
        if (idField != null) {
            setField(idField, t, id);
        }
    }

    // ///
    // /// MAPPING
    // ///

    private void writeFields(Object o, Node node) throws RepositoryException {
        for (Field field : getFields(o.getClass())) {
            if (!field.equals(idField)) {
                writeField(node, field.getName(), getField(field, o));
            }
        }
    }

    private void writeField(Node node, String name, Object value) throws RepositoryException {
        if (node.hasProperty(name)) {
            node.getProperty(name).remove();
        }
        if (node.hasNode(name)) {
            node.getNode(name).remove();
        }
        if (value == null) {
            return;
        }

        ValueFactory factory = node.getSession().getValueFactory();
        if (value instanceof Collection) {
            List<Value> values = new ArrayList<Value>();
            for (Object element : (Collection<?>) value) {
                if (element != null) {
                    values.add(toValue(factory, element));
                }
            }
            node.addNode(name).setProperty(ELEMENTS, values.toArray(new Value[values.size()]));
        } else if (value instanceof Map) {
            Node child = node.addNode(name);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    child.setProperty(Text.escapeIllegalJcrChars(entry.getKey().toString()),
                                      toValue(factory, entry.getValue()));
                }
            }
        } else if (isSimple(value.getClass())) {
            node.setProperty(name, toValue(factory, value));
        } else {
            writeFields(value, node.addNode(name));
        }
    }

    private void readFields(Object o, Node node) throws RepositoryException {
        for (Field field : getFields(o.getClass())) {
            Object value = readField(node, field.getName(), field.getType(), field.getGenericType());
            if (value != null) {
                setField(field, o, value);
            }
        }
    }

    /**
     * The field's value, or null if nothing is stored for it.
     */
    private Object readField(Node node, String name, Class<?> fieldType, Type genericType) throws RepositoryException {
        if (isSimple(fieldType)) {
            return node.hasProperty(name) ? fromValue(node.getProperty(name).getValue(), fieldType) : null;
        }
        if (!node.hasNode(name)) {
            return null;
        }

        Node child = node.getNode(name);
        if (Collection.class.isAssignableFrom(fieldType)) {
            Collection<Object> collection = newCollection(fieldType);
            if (child.hasProperty(ELEMENTS)) {
                for (Value value : child.getProperty(ELEMENTS).getValues()) {
                    collection.add(fromValue(value, typeArgument(genericType, 0)));
                }
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(fieldType)) {
            Map<Object, Object> map = newMap(fieldType);
            for (PropertyIterator itr = child.getProperties(); itr.hasNext();) {
                Property property = itr.nextProperty();
                if (!property.getName().startsWith("jcr:")) {
                    map.put(Text.unescapeIllegalJcrChars(property.getName()),
                            fromValue(property.getValue(), typeArgument(genericType, 1)));
                }
            }
            return map;
        }
        Object nested = newInstance(fieldType);
        readFields(nested, child);
        return nested;
    }

    private static boolean isSimple(Class<?> c) {
        return c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
            || Number.class.isAssignableFrom(c) || Enum.class.isAssignableFrom(c)
            || Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c);
    }

    private static Value toValue(ValueFactory factory, Object o) {
        if (o instanceof Boolean) {
            return factory.createValue((Boolean) o);
        }
        if (o instanceof Double || o instanceof Float) {
            return factory.createValue(((Number) o).doubleValue());
        }
        if (o instanceof Number) {
            return factory.createValue(((Number) o).longValue());
        }
        if (o instanceof Enum) {
            return factory.createValue(((Enum<?>) o).name());
        }
        if (o instanceof Calendar) {
            return factory.createValue((Calendar) o);
        }
        if (o instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) o);
            return factory.createValue(calendar);
        }
        if (o instanceof String || o instanceof Character) {
            return factory.createValue(o.toString());
        }
        throw new IllegalArgumentException("Cannot store a " + o.getClass().getName() + " as a property value.");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromValue(Value value, Class<?> c) throws RepositoryException {
        if (c == String.class) {
            return value.getString();
        }
        if (c == boolean.class || c == Boolean.class) {
            return value.getBoolean();
        }
        if (c == long.class || c == Long.class) {
            return value.getLong();
        }
        if (c == int.class || c == Integer.class) {
            return (int) value.getLong();
        }
        if (c == short.class || c == Short.class) {
            return (short) value.getLong();
        }
        if (c == byte.class || c == Byte.class) {
            return (byte) value.getLong();
        }
        if (c == double.class || c == Double.class) {
            return value.getDouble();
        }
        if (c == float.class || c == Float.class) {
            return (float) value.getDouble();
        }
        if (c == char.class || c == Character.class) {
            return value.getString().charAt(0);
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class) c, value.getString());
        }
        if (Calendar.class.isAssignableFrom(c)) {
            return value.getDate();
        }
        if (Date.class.isAssignableFrom(c)) {
            return value.getDate().getTime();
        }
        // an Object: the value as it was stored
        switch (value.getType()) {
            case PropertyType.LONG:
                return value.getLong();
            case PropertyType.DOUBLE:
                return value.getDouble();
            case PropertyType.BOOLEAN:
                return value.getBoolean();
            case PropertyType.DATE:
                return value.getDate();
            default:
                return value.getString();
        }
    }

    private static Class<?> typeArgument(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[index];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> c) throws RepositoryException {
        if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
            return (Collection<Object>) newInstance(c);
        }
        return Set.class.isAssignableFrom(c) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> newMap(Class<?> c) throws RepositoryException {
        if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
            return (Map<Object, Object>) newInstance(c);
        }
        return new LinkedHashMap<Object, Object>();
    }

    private static <O> O newInstance(Class<O> c) throws RepositoryException {
        try {
            Constructor<O> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RepositoryException("Cannot create a " + c.getName(), e);
        }
    }

    private static List<Field> getFields(Class<?> c) {
        List<Field> fields = new ArrayList<Field>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field findIdField(Class<?> c) {
        for (Field field : getFields(c)) {
            if (field.getName().equals("id")) {
                return field;
            }
        }
        return null;
    }

    private static Object getField(Field field, Object o) throws RepositoryException {
        try {
            return field.get(o);
        } catch (IllegalAccessException e) {
            throw new RepositoryException(e);
        }
    }

    private static void setField(Field field, Object o, Object value) throws RepositoryException {
        try {
            field.set(o, value);
        } catch (IllegalAccessException e) {
            throw new RepositoryException(e);
        }
    }
}
