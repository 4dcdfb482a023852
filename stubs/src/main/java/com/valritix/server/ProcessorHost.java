// Stand-in for the document server's start: loads a processor by class name and runs one
// request on the database for the user of the setting user.id.
package com.valritix.server;

import com.valritix.server.processor.Processor;
import com.valritix.server.util.Misc;
import com.valritix.util.xml.XMLParserPool;
import com.valritix.util.xml.XMLUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.h2.tools.RunScript;
import org.w3c.dom.Element;

public class ProcessorHost {

    /** Arguments: the processor's class name, the request file, then SQL scripts to run first. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ProcessorHost <processor class> <request.xml> [data.sql ...]");
            System.exit(2);
        }
        Context context = new Context(new Session(Long.parseLong(Database.getSetting("user.id")), 0, "console"), false, false);
        try {
            for (int i = 2; i < args.length; i++)
                try (Reader reader = Files.newBufferedReader(Paths.get(args[i]), StandardCharsets.UTF_8)) {
                    RunScript.execute(context.connection, reader);
                }
            context.connection.commit();
            XMLParserPool pool = XMLParserPool.getInstance();
            DOMParser parser = pool.getParser();
            Element request;
            try {
                parser.parse(Paths.get(args[1]).toUri().toString());
                request = parser.getDocument().getDocumentElement();
            } finally {
                pool.putParser(parser);
            }
            Element response = XMLUtils.createElement(request.getTagName());
            Processor processor = (Processor) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            if (!processor.process(context, request, args[1], response))
                throw new UserException("Действие не обработано: " + request.getAttribute("action"));
            context.close(true);
            OutputFormat format = new OutputFormat(response.getOwnerDocument(), "UTF-8", true);
            new XMLSerializer(System.out, format).serialize(response.getOwnerDocument());
            System.out.println();
        } catch (Exception e) {
            context.close(false);
            System.err.println(Misc.getExceptionMessage(e));
            System.exit(1);
        }
    }
}
