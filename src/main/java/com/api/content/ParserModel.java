package com.api.content;

import com.api.bb.BookModelParser;
import com.braletor.ui.XApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsing rules of every content source, keyed by source type.
 */
public class ParserModel {

    /**
     * Asset shipped with the app: a JSON array of BookModelParser, one per registered source type.
     */
    public static final String DEFAULT_PARSER_ASSET = "parsers.json";

    public Map<Integer, BookModelParser> parserMap = new HashMap<Integer, BookModelParser>();

    public BookModelParser getParserByType(int srcType) {
        return parserMap.get(srcType);
    }

    /**
     * The rules shipped in assets/parsers.json, used until the server's rules have been fetched.
     */
    public static ParserModel newDefault() {
        ParserModel model = new ParserModel();
        Reader reader = null;
        try {
            InputStream in = XApp.getInstance().getAssets().open(DEFAULT_PARSER_ASSET);
            reader = new InputStreamReader(in, "utf-8");
            List<BookModelParser> parsers = new Gson().fromJson(reader,
                    new TypeToken<List<BookModelParser>>() {
                    }.getType());
            if (parsers != null) {
                for (BookModelParser parser : parsers) {
                    if (parser != null) {
                        parser.load();
                        model.parserMap.put(parser.srcType, parser);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return model;
    }
}
