package com.norvezo.lib.openhouse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import webservice.ListingsWebService;

/**
 * Runs the web service stand-in for a test on a copy of the listings data file, which the test
 * may change.
 */
class WebServiceRule extends ExternalResource {
    private final TemporaryFolder mFolder = new TemporaryFolder();
    private File mData;
    private HttpServer mServer;

    @Override
    protected void before() throws Throwable {
        mFolder.create();
        mData = mFolder.newFile("listings.xml");
        Files.copy(Paths.get("stubs/listings.xml"), mData.toPath(), StandardCopyOption.REPLACE_EXISTING);
        mServer = ListingsWebService.start(ListingsWebService.PORT, mData);
    }

    @Override
    protected void after() {
        stop();
        mFolder.delete();
    }

    void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Takes the listing with this id out of the data file, as a new upload. */
    String removeListing(long id) throws IOException {
        String listing = read().replaceFirst("(?s).*?(<InfoObj>\\s*<id>" + id + "</id>.*?</InfoObj>).*", "$1");
        replace(listing, "");
        return listing;
    }

    /** Puts a listing back at the end of the data file, as a new upload. */
    void addListing(String listing) throws IOException {
        replace("</Listings>", listing + "</Listings>");
    }

    /** Replaces text in the data file, as a new upload. */
    void replace(String text, String by) throws IOException {
        long before = mData.lastModified();
        Files.write(mData.toPath(), read().replace(text, by).getBytes(StandardCharsets.UTF_8));
        mData.setLastModified(before + 60000);
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(mData.toPath()), StandardCharsets.UTF_8);
    }

    long uploaded() {
        return mData.lastModified();
    }
}
