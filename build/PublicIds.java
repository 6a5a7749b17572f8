/*
 * Builds public.xml and ids.xml from an R.java text and the given resource folders. main first
 * reads each nested class's int constants, then scanValues and add fill one map of type to
 * field-style name to real name, and last each R.java constant becomes a public entry with its
 * value only when that name was found, while every id is both declared and made public.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step: makes aapt give every resource the id that the first commit's R.java gives it.
 * Usage: java PublicIds.java R.java outResDir resDir...
 * Writes outResDir/values/public.xml with a public entry for each resource of R.java found in the
 * resource folders, and outResDir/values/ids.xml defining every id of R.java.
 */
public class PublicIds {

	public static void main(String[] args) throws Exception {
		String rJava = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		Map<String, Map<String, String>> rIds = new LinkedHashMap<>();
		// A class body is taken lazily up to the first newline followed by four spaces and a
		// closing brace, so this matching depends on nested classes being indented exactly that
		// way.
		Matcher classes = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(rJava);
		while (classes.find()) {
			Map<String, String> entries = new TreeMap<>();
			// Only values written as 0x plus eight lowercase hex digits match, e.g.
			// icon=0x0000000a; array constants and small index ints are skipped.
			Matcher ints = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]{8});").matcher(classes.group(2));
			while (ints.find()) {
				entries.put(ints.group(1), ints.group(2));
			}
			rIds.put(classes.group(1), entries);
		}

		Map<String, Map<String, String>> existing = new TreeMap<>();
		for (int i = 2; i < args.length; i++) {
			File[] dirs = new File(args[i]).listFiles();
			if (dirs == null) continue;
			for (File dir : dirs) {
				// The folder qualifier is dropped, so drawable-hdpi counts as drawable and
				// values-zh as values.
				String type = dir.getName().split("-")[0];
				File[] files = dir.listFiles();
				if (files == null) continue;
				for (File f : files) {
					if (type.equals("values")) {
						scanValues(f, existing);
					} else {
						// Everything from the first dot is cut: icon.9.png gives icon.
						add(existing, type, f.getName().replaceAll("\\..*$", ""));
					}
				}
			}
		}

		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Map<String, String>> type : rIds.entrySet()) {
			Map<String, String> have = existing.getOrDefault(type.getKey(), new TreeMap<>());
			for (Map.Entry<String, String> e : type.getValue().entrySet()) {
				// Lookup is by R field name; a style Theme.App found in the folders is stored
				// under Theme_App and written back with its dots.
				String name = have.get(e.getKey());
				if (type.getKey().equals("id")) {
					ids.append("\t<item type=\"id\" name=\"").append(e.getKey()).append("\"/>\n");
					name = e.getKey();
				}
				if (name != null) {
					pub.append("\t<public type=\"").append(type.getKey()).append("\" name=\"").append(name)
						.append("\" id=\"").append(e.getValue()).append("\"/>\n");
				}
			}
		}
		File out = new File(args[1], "values");
		out.mkdirs();
		Files.write(new File(out, "public.xml").toPath(), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(out, "ids.xml").toPath(), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only direct children of the root count; attrs inside a declare-styleable become attr
	 * resources unless prefixed android:, item uses its type attribute, and any tag ending in
	 * -array becomes array.
	 */
	private static void scanValues(File f, Map<String, Map<String, String>> existing) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			String tag = e.getTagName();
			String name = e.getAttribute("name");
			if (tag.equals("declare-styleable")) {
				NodeList attrs = e.getElementsByTagName("attr");
				for (int j = 0; j < attrs.getLength(); j++) {
					String attr = ((Element) attrs.item(j)).getAttribute("name");
					if (!attr.startsWith("android:")) add(existing, "attr", attr);
				}
				continue;
			}
			if (tag.equals("item")) tag = e.getAttribute("type");
			if (tag.endsWith("-array")) tag = "array";
			add(existing, tag, name);
		}
	}

	private static void add(Map<String, Map<String, String>> existing, String type, String name) {
		// The key turns dots into underscores to match R field names; a name seen twice just
		// overwrites the same key.
		existing.computeIfAbsent(type, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
	}
}
