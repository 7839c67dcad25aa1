/*
 * Defines a custom IQ for looking users up by name. The constructor and getIQChildElementBuilder
 * write the request, and the static block registers Provider so Smack parses any query element in
 * the same namespace back into a Stranger. The parsed answer fills strangersResponse from a result
 * element and adds one User per user element; either field stays null when its element is absent.
 */
package ak.smack;

import ak.im.module.User;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.xml.XmlPullParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks a user up on the server by name. The request carries the name; the answer carries a
 * result with its return code and the users found, mQueryedUsers staying null when none is.
 */
public class Stranger extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "ak:iq:stranger";

    static {
        // Runs when the class is first loaded; replies are turned into Stranger objects only after
        // this registration.
        ProviderManager.addIQProvider(ELEMENT, NAMESPACE, new Provider());
    }

    public static class Result {
        public int returnCode;
    }

    public static class StrangersResponse {
        public Result result = new Result();
    }

    private final String name;
    public StrangersResponse strangersResponse;
    public List<User> mQueryedUsers;

    public Stranger(String name) {
        super(ELEMENT, NAMESPACE);
        this.name = name;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag so the name child is written inside it.
        xml.rightAngleBracket();
        xml.optElement("name", name);
        return xml;
    }

    /** Reads the server's answer: a result element and user elements. */
    public static class Provider extends IQProvider<Stranger> {
        @Override
        public Stranger parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
                throws org.jivesoftware.smack.xml.XmlPullParserException, IOException {
            // A parsed reply carries no name, so it is built with null.
            Stranger stranger = new Stranger(null);
            // Stops at the end tag at the starting depth, which closes this query element. Text
            // events and nested end tags are skipped.
            while (!(parser.next() == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth)) {
                if (parser.getEventType() != XmlPullParser.Event.START_ELEMENT) {
                    continue;
                }
                if ("result".equals(parser.getName())) {
                    stranger.strangersResponse = new StrangersResponse();
                    // parseInt throws when returnCode is missing or not a number, which ends the
                    // whole parse. A second result element replaces the first.
                    stranger.strangersResponse.result.returnCode = Integer.parseInt(parser.getAttributeValue("returnCode"));
                } else if ("user".equals(parser.getName())) {
                    // The list is created lazily, so a reply without user elements leaves it null
                    // rather than empty.
                    if (stranger.mQueryedUsers == null) {
                        stranger.mQueryedUsers = new ArrayList<>();
                    }
                    stranger.mQueryedUsers.add(new User(parser.getAttributeValue("name"), parser.getAttributeValue("jid")));
                }
            }
            return stranger;
        }
    }
}
