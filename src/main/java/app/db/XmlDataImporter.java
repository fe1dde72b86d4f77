/*
 * Parses an XML asset with a SAX reader and lets XmlDataHandler, built over the given database and
 * a new session store, write what it reads.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldanex.mysymptoms.SessionManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlDataImporter {
    public void importXml(Context context, SQLiteDatabase database, String assetName) {
        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // The handler matches local names, which a parser fills only when it is namespace
            // aware; Android's is by default, the JDK's is not.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            xmlReader.setContentHandler(new XmlDataHandler(database, SessionManager.createSessionStore()));
            // The asset is opened by name and streamed straight to the parser, and the handler
            // does all its work during parse.
            xmlReader.parse(new InputSource(context.getResources().getAssets().open(assetName)));
        } catch (ParserConfigurationException e) {
            Log.e("SAX XML", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
        } catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
        }
    }
}
