/*
 * Builds JavaScript source strings for a WebView to evaluate, each reading the first matching page
 * element.
 */
package io.zalvolix.smartplan.Util;

public class Javascript {
    public static String tryCatch(String jsFunction) {
        // Any error thrown by the wrapped code is swallowed, so the script yields no value instead
        // of failing.
        return "try{" + jsFunction + "}catch(e){}";
    }

    public static String getElementsByClassName(String className) {
        return "document.getElementsByClassName(\"" + className + "\")[0].innerHTML;";
    }

    public static String getBadges() {
        // Yields a comma-joined list with one entry per navigation item, using 0 where the badge
        // attribute is absent.
        return "[].map.call(document.getElementsByClassName('bottom-nav')[0].children[0].children, function(x) { return x.children[0].getAttribute('badge') || 0; }).join(',');";
    }

    public static String getSegments() {
        // Produces a JSON array of segment titles, trimmed of surrounding whitespace, with a flag
        // marking the selected or active segment.
        return "JSON.stringify([].map.call(document.getElementsByClassName('segmented-controller')[0].children[0].children, function(li) { return { 'title': li.innerText.replace(/^\\s+|\\s+$/g, ''), 'selected': [].includes.call(li.classList, 'selected') || [].includes.call(li.classList, 'active') }; }), '', false);";
    }

    public static String getTabs() {
        return "[].map.call(document.getElementsByClassName('bottom-nav')[0].children[0].children, function(x) { return x.children[0].innerText; }).join(',');";
    }
}
