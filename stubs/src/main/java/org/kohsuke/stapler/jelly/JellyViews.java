// Stand-in for Stapler, which is not served here: renders an object's Jelly view as Stapler does
// for a page request, with Jenkins's /lib/layout tags reduced to a plain HTML page.
package org.kohsuke.stapler.jelly;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.net.URL;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public final class JellyViews {

    private JellyViews() {
    }

    /**
     * Renders {@code <class path>/<view>.jelly} for {@code it} to HTML, with {@code it} and
     * {@code rootURL} bound as Stapler binds them.
     */
    public static String render(Object it, String view, String rootURL) throws Exception {
        // Only the view named after the object's own class is looked up; Stapler also searches the
        // superclasses for an inherited view, which this stub does not.
        String path = it.getClass().getName().replace('.', '/') + "/" + view + ".jelly";
        URL script = it.getClass().getClassLoader().getResource(path);
        if (script == null) {
            throw new FileNotFoundException(path);
        }
        JellyContext context = new JellyContext();
        context.registerTagLibrary("/lib/layout", new LayoutTags());
        // Only it and rootURL are bound here, whereas Stapler also binds request and response for
        // a page request.
        context.setVariable("it", it);
        context.setVariable("rootURL", rootURL);
        // Empty elements are written out in full, since HTML reads <td/> or <span/> as an open tag.
        OutputFormat format = new OutputFormat();
        format.setExpandEmptyElements(true);
        format.setSuppressDeclaration(true);
        StringWriter html = new StringWriter();
        XMLWriter writer = new XMLWriter(html, format);
        XMLOutput out = new XMLOutput(writer, writer);
        context.runScript(script, out);
        out.flush();
        return "<!DOCTYPE html>\n" + html;
    }

    /** Jenkins's page layout, reduced to the two tags the views use. */
    public static final class LayoutTags extends TagLibrary {
        public LayoutTags() {
            registerTag("layout", Layout.class);
            registerTag("main-panel", MainPanel.class);
        }
    }

    /** The whole page: its title in the head and the body it encloses. */
    public static final class Layout extends TagSupport {
        private String title = "";

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void doTag(XMLOutput out) throws JellyTagException {
            try {
                out.startElement("html");
                out.startElement("head");
                out.startElement("title");
                out.write(title);
                out.endElement("title");
                out.endElement("head");
                out.startElement("body");
                invokeBody(out);
                out.endElement("body");
                out.endElement("html");
            } catch (SAXException e) {
                throw new JellyTagException(e);
            }
        }
    }

    /** The page's main content. */
    public static final class MainPanel extends TagSupport {
        @Override
        public void doTag(XMLOutput out) throws JellyTagException {
            try {
                out.startElement("main");
                invokeBody(out);
                out.endElement("main");
            } catch (SAXException e) {
                throw new JellyTagException(e);
            }
        }
    }
}
