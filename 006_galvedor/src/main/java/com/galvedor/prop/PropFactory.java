package com.galvedor.prop;

import com.galvedor.IPluginDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Creates property trees from XML and XML from property trees, and the property managers that send
 * property trees to a remote side.
 * <p>
 * In a property file each property is an element: the element name gives the property class, the
 * attribute "name" the property name, the other attributes and child elements are read by the
 * property itself ({@link GProp#initializeGProp(Element)}); the child elements of a container are
 * its child properties. The element names are defined by definition files, the core one
 * ({@value #CORE_DEFINITIONS}) and one per plug-in ("schema/properties.xml" of the plug-in):
 * <pre>
 * &lt;properties&gt;
 *   &lt;prop element="PropCnr" class="com.galvedor.prop.PropCnr"/&gt;
 * &lt;/properties&gt;
 * </pre>
 * An element name that is not defined is taken as the full class name of the property, a '-' standing
 * for the '$' of a nested class; classes without a definition are written that way.
 */
public class PropFactory {
	/** Class loader resource with the element names of the core properties. */
	public static final String CORE_DEFINITIONS = "com/galvedor/prop/schema/properties.xml";
	private static final String NAME_ATTRIBUTE = "name";

	private final int programType;
	private final ClassLoader classLoader;
	/**
	 * Keeps definition order. On the server side of createClientClassNameMap, the first element
	 * defined for a class wins.
	 */
	private final LinkedHashMap<String, Definition> definitionsByElement = new LinkedHashMap<>();
	private final HashMap<String, String> elementsByClassName = new HashMap<>();
	private final LinkedHashMap<String, IPluginDescriptor<?>> plugins = new LinkedHashMap<>();

	/**
	 * An element name and the property class it stands for; the class is loaded when first needed.
	 */
	private static final class Definition {
		final String className;
		final ClassLoader loader;
		/**
		 * Loaded on first use while holding this definition's lock.
		 */
		Class<? extends GProp<?>> propClass;

		Definition(String className, ClassLoader loader) {
			this.className = className;
			this.loader = loader;
		}
	}

	/**
	 * @param programType 0 for a client, 1 for a server, 2 for the editor
	 */
	public PropFactory(int programType) {
		this(programType, PropFactory.class.getClassLoader());
	}

	/**
	 * @param programType 0 for a client, 1 for a server, 2 for the editor
	 * @param classLoader the class loader of the core property classes
	 */
	public PropFactory(int programType, ClassLoader classLoader) {
		this.programType = programType;
		// A null loader falls back to this class's loader.
		this.classLoader = classLoader != null ? classLoader : PropFactory.class.getClassLoader();
	}

	public int getProgramType() {
		return this.programType;
	}

	//
	//-- Definitions
	//

	/**
	 * Loads the definitions of the core properties.
	 * @throws IOException if the definitions are not found or are invalid
	 */
	public void loadPropDefinitions() throws IOException {
		URL url = this.classLoader.getResource(CORE_DEFINITIONS);
		if (url == null)
			throw new IOException("Core property definitions \"" + CORE_DEFINITIONS + "\" not found");
		loadDefinitions(url, this.classLoader);
	}

	/**
	 * Registers a plug-in and loads the definitions of its properties. A plug-in already registered under the name is left as is.
	 * @param name the plug-in name
	 * @param propertiesURL the definitions of the plug-in properties
	 * @param loader the class loader of the plug-in
	 * @param descriptor the plug-in descriptor
	 * @throws IOException if the definitions are not found or are invalid
	 */
	public void registerPlugIn(String name, URL propertiesURL, ClassLoader loader, IPluginDescriptor<?> descriptor) throws IOException {
		// The check and the final put use separate lock sections. Two concurrent registrations of
		// one name may both load definitions; loading the same definitions twice is accepted, and
		// putIfAbsent keeps the first descriptor.
		synchronized (this.plugins) {
			if (this.plugins.containsKey(name))
				return;
		}
		if (propertiesURL == null)
			throw new IOException("Property definitions of plug-in \"" + name + "\" not found");
		// Definitions are loaded before the plug-in is recorded, so a failure leaves it
		// unregistered.
		loadDefinitions(propertiesURL, loader != null ? loader : this.classLoader);
		synchronized (this.plugins) {
			this.plugins.putIfAbsent(name, descriptor);
		}
	}

	/**
	 * @return the registered plug-ins, in the order of registration
	 */
	public IPluginDescriptor<?>[] getLoadedPlugins() {
		synchronized (this.plugins) {
			return this.plugins.values().toArray(new IPluginDescriptor<?>[this.plugins.size()]);
		}
	}

	private void loadDefinitions(URL url, ClassLoader loader) throws IOException {
		Document document;
		try (InputStream in = url.openStream()) {
			document = parse(in);
		} catch (SAXException e) {
			throw new IOException("Invalid property definitions \"" + url + "\": " + e.getMessage(), e);
		}
		// Everything is collected and checked before anything is stored, so one conflicting
		// element in a file adds none of that file's definitions.
		LinkedHashMap<String, String> found = new LinkedHashMap<>();
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			String element = elem.getAttribute("element");
			String className = elem.getAttribute("class");
			// Every child element must be <prop> with both attributes. A missing attribute reads
			// as "".
			if (!"prop".equals(elem.getNodeName()) || element.isEmpty() || className.isEmpty())
				throw new IOException("Invalid property definition <" + elem.getNodeName() + " element=\"" + element + "\" class=\"" + className
						+ "\"> in \"" + url + "\"");
			// A repeated element in the same file: the later class wins.
			found.put(element, className);
		}
		synchronized (this.definitionsByElement) {
			for (Map.Entry<String, String> entry : found.entrySet()) {
				Definition known = this.definitionsByElement.get(entry.getKey());
				// Only a different class conflicts. The same element with the same class is
				// accepted, so reloading a file changes nothing.
				if (known != null && !known.className.equals(entry.getValue()))
					throw new IOException("Property element \"" + entry.getKey() + "\" of \"" + url + "\" is already defined for class "
							+ known.className);
			}
			for (Map.Entry<String, String> entry : found.entrySet()) {
				// The first definition and its class loader are kept.
				this.definitionsByElement.putIfAbsent(entry.getKey(), new Definition(entry.getValue(), loader));
				// A class with several element names is written under the first one.
				this.elementsByClassName.putIfAbsent(entry.getValue(), entry.getKey());
			}
		}
	}

	/**
	 * Returns the property class of an element name.
	 * @param element a defined element name, or the full name of a property class
	 * @throws ClassNotFoundException if no property class is found
	 */
	@SuppressWarnings("unchecked")
	Class<? extends GProp<?>> getPropClass(String element) throws ClassNotFoundException {
		Definition definition;
		synchronized (this.definitionsByElement) {
			definition = this.definitionsByElement.get(element);
		}
		if (definition != null) {
			// A per-definition lock means loading one class does not block lookups of other
			// elements.
			synchronized (definition) {
				if (definition.propClass == null)
					definition.propClass = toPropClass(Class.forName(definition.className, true, definition.loader));
				return definition.propClass;
			}
		}
		// For example "com.x.Outer-Inner" becomes "com.x.Outer$Inner".
		String className = element.replace('-', '$');
		try {
			// The core loader is tried first, then each plug-in loader in registration order; the
			// first class found wins.
			return toPropClass(Class.forName(className, true, this.classLoader));
		} catch (ClassNotFoundException e) {
			for (IPluginDescriptor<?> plugin : getLoadedPlugins()) {
				try {
					return toPropClass(Class.forName(className, true, plugin.getClassLoader()));
				} catch (ClassNotFoundException e2) {
					// Try the next plug-in
				}
			}
			// The core loader's exception is kept as the cause.
			throw new ClassNotFoundException("No property class for \"" + element + "\"", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends GProp<?>> toPropClass(Class<?> clazz) throws ClassNotFoundException {
		// A class that is not a property is reported as ClassNotFoundException, so callers handle
		// one exception type.
		if (!GProp.class.isAssignableFrom(clazz))
			throw new ClassNotFoundException("Class " + clazz.getName() + " is not a property class");
		return (Class<? extends GProp<?>>)clazz;
	}

	/**
	 * Returns the element name of a property class: its defined name, else its class name.
	 */
	String getElementName(String className) {
		String element;
		synchronized (this.definitionsByElement) {
			element = this.elementsByClassName.get(className);
		}
		// The reverse of the mapping in getPropClass: '$' becomes '-'.
		return element != null ? element : className.replace('$', '-');
	}

	/**
	 * Returns the names by which a client knows the property classes.
	 * @param serverSide true for the server side: class name to client name, false for the client side: client name to class name
	 * @return a new modifiable map
	 */
	public Map<String, String> createClientClassNameMap(boolean serverSide) {
		HashMap<String, String> map = new HashMap<>();
		synchronized (this.definitionsByElement) {
			for (Map.Entry<String, Definition> entry : this.definitionsByElement.entrySet()) {
				// Server side: the first element for each class, in definition order. Client side:
				// every element.
				if (serverSide)
					map.putIfAbsent(entry.getValue().className, entry.getKey());
				else
					map.put(entry.getKey(), entry.getValue().className);
			}
		}
		return map;
	}

	/**
	 * Returns the names by which the editor reads the property classes sent by the server it runs: their class names.
	 * @return a new modifiable map of received name to class name
	 */
	public Map<String, String> createEditorServerClassNameMap() {
		HashMap<String, String> map = new HashMap<>();
		synchronized (this.definitionsByElement) {
			for (Definition definition : this.definitionsByElement.values())
				map.put(definition.className, definition.className);
		}
		return map;
	}

	/**
	 * Creates a property manager.
	 * @param programType 0 for a client, 1 for a server, 2 for the editor
	 * @param classNameMap the names of the property classes at the remote side (see {@link PropMgr}), or null to use the element names
	 */
	public PropMgr createPropertyManager(int programType, Map<String, String> classNameMap) {
		return new PropMgr(this, programType, classNameMap);
	}

	//
	//-- Property trees
	//

	/**
	 * Loads a property tree from an XML file.
	 * @param mgr the property manager handed to the properties of the tree that implement {@link IInitializePropMgr}, or null
	 * @param file the file
	 * @param initialize true to call {@link GProp#onPropTreeInitialized()} on the tree once it is built
	 * @return the root container
	 */
	public PropCnr loadPropTree(PropMgr mgr, File file, boolean initialize) throws IOException, PropException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return loadPropTree(mgr, file.getPath(), in, initialize);
		}
	}

	/**
	 * Loads a property tree from XML.
	 * @param mgr the property manager handed to the properties of the tree that implement {@link IInitializePropMgr}, or null
	 * @param name the name of the source, for the messages
	 * @param in the XML
	 * @param initialize true to call {@link GProp#onPropTreeInitialized()} on the tree once it is built
	 * @return the root container
	 */
	public PropCnr loadPropTree(PropMgr mgr, String name, InputStream in, boolean initialize) throws IOException, PropException {
		Document document;
		try {
			document = parse(in);
		} catch (SAXException e) {
			throw new IOException("Invalid property file \"" + name + "\": " + e.getMessage(), e);
		}
		GProp<?> prop = createProp(document.getDocumentElement(), name);
		if (!(prop instanceof PropCnr)) {
			// A root that is not a container is disposed before the error is thrown.
			prop.dispose();
			throw new IOException("Property file \"" + name + "\" does not hold a property container but " + prop.getClass().getName());
		}
		PropCnr root = (PropCnr)prop;
		// The manager is handed out before onPropTreeInitialized runs, so initialization can use
		// it.
		if (mgr != null)
			initializePropMgr(root, mgr);
		if (initialize)
			root.onPropTreeInitialized();
		// Runs last, so loading and initializing do not count as changes.
		root.resetChangedTree();
		return root;
	}

	private GProp<?> createProp(Element elem, String source) throws IOException, PropException {
		String element = elem.getNodeName();
		Class<? extends GProp<?>> propClass;
		try {
			propClass = getPropClass(element);
		} catch (ClassNotFoundException e) {
			throw new IOException("Property file \"" + source + "\": unknown property element <" + element + ">", e);
		}
		String name = GProp.getAttribute(elem, NAME_ATTRIBUTE);
		// A missing name, or one that Atom does not accept as valid, rejects the whole file.
		if (name == null || !Atom.isValidName(name))
			throw new IOException("Property file \"" + source + "\": element <" + element + "> has " + (name == null ? "no name"
					: "an invalid name \"" + name + "\""));
		GProp<?> prop;
		try {
			@SuppressWarnings("unchecked")
			Class<GProp<?>> clazz = (Class<GProp<?>>)propClass;
			prop = GProp.createProp(false, name, clazz);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new IOException("Property file \"" + source + "\": failed creating " + propClass.getName() + " for <" + element + " name=\"" + name
					+ "\">", e);
		}
		if (prop instanceof PropCnr) {
			PropCnr cnr = (PropCnr)prop;
			HashSet<Atom> loaded = new HashSet<>();
			for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
				// shouldCreateProps lets a container skip child elements that are not to be
				// created as properties here.
				if (!(node instanceof Element) || !cnr.shouldCreateProps((Element)node))
					continue;
				GProp<?> child = cnr.convertLoadedProp(createProp((Element)node, source));
				// Duplicates are checked after convertLoadedProp, so the converted property's atom
				// is the one compared.
				if (!loaded.add(child.getPropAtom()))
					throw new PropException(cnr, "Property file \"" + source + "\": duplicate property name \"" + child.getPropName() + "\"");
				// A loaded property takes the place of a predefined one
				GProp<?> predefined = cnr.getProp(child.getPropAtom());
				// A loaded property replaces a predefined one of the same name.
				if (predefined != null)
					cnr.removeProp(predefined);
				cnr.addProp(child);
			}
			cnr.getPredefinedProps();
		}
		// Children are built and added before the element's own attributes are read.
		prop.initializeGProp(elem);
		return prop;
	}

	private static void initializePropMgr(PropCnr cnr, PropMgr mgr) {
		if (cnr instanceof IInitializePropMgr)
			((IInitializePropMgr)cnr).initialize(mgr);
		// Containers are handled by the recursion, including their own IInitializePropMgr call at
		// its start.
		for (GProp<?> prop : cnr.getPropValue()) {
			if (prop instanceof PropCnr)
				initializePropMgr((PropCnr)prop, mgr);
			else if (prop instanceof IInitializePropMgr)
				((IInitializePropMgr)prop).initialize(mgr);
		}
	}

	/**
	 * Creates the XML document of a property tree; properties that should not be serialized are left out.
	 * @param root the root container
	 * @return the document, whose document element is the root container
	 * @throws IOException if the XML document cannot be created
	 */
	public Document createDocument(PropCnr root) throws IOException {
		Document document;
		try {
			document = newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException("Failed creating XML document", e);
		}
		// The tree lock is held for the whole walk, so the tree cannot change while it is being
		// written.
		synchronized (root.getTreeLock()) {
			document.appendChild(createElement(document, root));
		}
		return document;
	}

	private Element createElement(Document document, GProp<?> prop) {
		Element elem = document.createElement(getElementName(prop.getClass().getName()));
		elem.setAttribute(NAME_ATTRIBUTE, prop.getPropName());
		prop.initializeGElement(elem);
		if (prop instanceof PropCnr) {
			PropCnr cnr = (PropCnr)prop;
			for (GProp<?> child : cnr.getPropValue())
				if (child.shouldSerializeToXML(0) && cnr.shouldSerializeToXML(0, child))
					elem.appendChild(createElement(document, child));
		}
		return elem;
	}

	//
	//-- XML
	//

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any document with a DOCTYPE fails to parse, so no DTD or external entity is read. A
		// parser without this feature throws ParserConfigurationException, reported as "No XML
		// parser".
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		// Comments are dropped, so element loops never meet comment nodes.
		factory.setIgnoringComments(true);
		return factory.newDocumentBuilder();
	}

	private static Document parse(InputStream in) throws IOException, SAXException {
		try {
			return newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException("No XML parser", e);
		}
	}
}
