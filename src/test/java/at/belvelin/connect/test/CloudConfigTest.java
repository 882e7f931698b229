/*
 * Checks CloudConfig's static URL predicates against lists of URLs that must pass and must fail,
 * with null always on the failing side.
 */
package at.belvelin.connect.test;

import static org.junit.Assert.*;

import org.junit.Test;

public class CloudConfigTest {
    /**
     * The URL is the assertion message, so a failure names the offending case.
     */
    static void check(java.util.function.Predicate<String> rule,boolean expected,String... urls){ for(String url:urls) assertEquals(url,expected,rule.test(url)); }

    @Test public void sameOriginNeedsHttpsOnTheHostWithoutUserInfoOrOtherPort(){
        // The explicit default port 443 and an upper-case host still count as the same origin.
        check(CloudConfig::sameOrigin,true,"https://app-cloud.example/","https://APP-CLOUD.example:443/x",CloudConfig.START_URL);
        // Rejected: plain http, a look-alike suffix host, user info, port 8443, a space in the
        // host, and null.
        check(CloudConfig::sameOrigin,false,"http://app-cloud.example/","https://app-cloud.example.evil.example/","https://user@app-cloud.example/","https://app-cloud.example:8443/","https://app cloud.example/",null);
    }

    @Test public void appRouteTakesExactRoutesOnly(){
        // Accepted: bare #app, subroutes without a slash before #, and a member id in full
        // hyphenated hex form with mixed case.
        check(CloudConfig::appRoute,true,"https://app-cloud.example/#app","https://app-cloud.example#app/activities/visitors","https://app-cloud.example/#app/member/0123abcd-0123-4567-89ab-0123456789AB");
        // Rejected: #apple, a shortened member id, any query or path before the fragment, another
        // host, and no fragment.
        check(CloudConfig::appRoute,false,"https://app-cloud.example/#apple","https://app-cloud.example/#app/member/0123abcd","https://app-cloud.example/?x=1#app/likes","https://app-cloud.example/x#app/likes","https://other.example/#app/likes","https://app-cloud.example/",null);
    }

    @Test public void controlCenterIsAnyAdminPathInAnyCase(){
        // /admin counts in any letter case, and with subpaths.
        check(CloudConfig::controlCenter,true,"https://app-cloud.example/admin","https://app-cloud.example/ADMIN/users");
        // An admin fragment, another host, and a path with the bad escape %zz all fail.
        check(CloudConfig::controlCenter,false,"https://app-cloud.example/#app/admin","https://other.example/admin","https://app-cloud.example/%zz/admin",null);
    }

    @Test public void authCallbackNeedsARootFragmentAndAWellFormedCode(){
        // The code may sit among other query parameters. Both #account/callback and #account/reset
        // pass.
        check(CloudConfig::authCallback,true,"https://app-cloud.example/?code=abcdefgh12#account/callback","https://app-cloud.example?state=x&code=ABC_def-12&x=y#account/reset");
        // Rejected: a 7-character code, a $ in the code, #account/login, a path before the query,
        // a missing code, and a parameter that only ends in code.
        check(CloudConfig::authCallback,false,"https://app-cloud.example/?code=short12#account/callback","https://app-cloud.example/?code=abc$defgh12#account/callback","https://app-cloud.example/?code=abcdefgh12#account/login","https://app-cloud.example/x?code=abcdefgh12#account/callback","https://app-cloud.example/#account/callback","https://app-cloud.example/?mycode=abcdefgh12#account/callback",null);
        // A 257-character code is also rejected.
        assertFalse(CloudConfig.authCallback("https://app-cloud.example/?code="+"a".repeat(257)+"#account/callback"));
    }
}
