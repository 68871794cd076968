/*
 * Builds the history screen's lines and the list of open tabs from a browser and a pages source,
 * both of which must be assigned before either method runs. lines() reads the current tabs and up
 * to 500 visits, merges the visits into one line per site and title, links each line to a user tab
 * showing the same page, and appends the caller's written pages before sorting by time. open()
 * keeps the user-opened tabs for the current session mode and sorts them with a comparator that
 * keeps a reference to this instance.
 */
package com.alvitec.core.trails;

import com.alvitec.core.pages.Pages;

import com.alvitec.core.browser.Browser;
import com.alvitec.core.browser.Opener;
import com.alvitec.core.browser.Tab;
import com.alvitec.core.pages.PagesKt;
import com.alvitec.core.pages.Visit;
import com.alvitec.core.shell.WrittenPage;
import com.alvitec.core.vault.InUseComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;


/**
 * What the History screen shows: page visits grouped by site and title, plus the
 * non-private written pages, merged newest-first. Private tabs are left out.
 */
public final class History {

    public Browser browser;
    public Pages pages;

    public History(Browser browser, Pages pages) {
        this.browser = browser;
        this.pages = pages;
    }

    /**
     * Throws NullPointerException when the written page list is null, before any tab or visit is
     * read.
     */
    public final List<HistoryLine> lines(List<WrittenPage> list) {
        list.getClass();
        Iterable tabs = (Iterable) browser.getTabs().getValue();
        ArrayList userTabs = new ArrayList<>();
        for (Object element : tabs) {
            Tab tab = (Tab) element;
            // Only tabs the user opened and that are not private can be linked to a history line.
            if (tab.getOpener() == Opener.User && !tab.getPrivate()) {
                userTabs.add(element);
            }
        }
        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(userTabs, 10));
        // The map never starts below 16 buckets, however few tabs match.
        int capacity = mapCapacity < 16 ? 16 : mapCapacity;
        LinkedHashMap byPage = new LinkedHashMap<>(capacity);
        for (Object element : userTabs) {
            Tab tab = (Tab) element;
            // When two tabs show the same page key, the later one in tab order replaces the
            // earlier one.
            byPage.put(PagesKt.pageKey(tab.getState().getValue().getUrl()), element);
        }
        ArrayList visits = pages.history(500);
        ArrayList titled = new ArrayList<>();
        for (Object element : visits) {
            if (!StringsKt.isBlank(((Visit) element).getTitle())) {
                titled.add(element);
            }
        }
        // Only visits with non-blank titles are grouped here, so titleByKey never holds a blank
        // title.
        LinkedHashMap titledByKey = new LinkedHashMap<>();
        for (Object element : titled) {
            String key = PagesKt.pageKey(((Visit) element).getUrl());
            List group = (List) titledByKey.get(key);
            if (group == null) {
                group = new ArrayList<>();
                titledByKey.put(key, group);
            }
            group.add(element);
        }
        // The newest non-blank title seen for each page key.
        LinkedHashMap titleByKey = new LinkedHashMap<>(MapsKt.mapCapacity(titledByKey.size()));
        for (Map.Entry entry : (Set<Map.Entry>) titledByKey.entrySet()) {
            Iterator iterator = ((List) entry.getValue()).iterator();
            // Each group is created together with its first visit, so this branch is not reached
            // in practice.
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            Visit newest = (Visit) iterator.next();
            while (iterator.hasNext()) {
                Visit visit = (Visit) iterator.next();
                // The comparison is strictly greater, so among visits with equal times the first
                // one in list order is kept.
                if (newest.getAt() < visit.getAt()) {
                    newest = visit;
                }
            }
            titleByKey.put(entry.getKey(), newest.getTitle());
        }
        LinkedHashMap bySiteAndTitle = new LinkedHashMap<>();
        for (Object element : visits) {
            Visit visit = (Visit) element;
            String site = visit.getSite();
            String url = visit.getUrl();
            String visitTitle = visit.getTitle();
            // The title falls back from the visit's own title to the newest title of its page key,
            // then to the page key itself; for example, an untitled visit whose key also has a
            // visit titled News is grouped under News.
            if (StringsKt.isBlank(visitTitle)) {
                visitTitle = (String) titleByKey.get(PagesKt.pageKey(url));
                if (visitTitle == null) {
                    visitTitle = "";
                }
            }
            String title = visitTitle;
            if (StringsKt.isBlank(title)) {
                title = PagesKt.pageKey(url);
            }
            // Grouping by site and title merges different URLs that share a title on one site,
            // while the same title on two sites stays as two lines.
            Pair pair = new Pair(site, title);
            List group = (List) bySiteAndTitle.get(pair);
            if (group == null) {
                group = new ArrayList<>();
                bySiteAndTitle.put(pair, group);
            }
            group.add(element);
        }
        ArrayList pageLines = new ArrayList<>(bySiteAndTitle.size());
        for (Map.Entry entry : (Set<Map.Entry>) bySiteAndTitle.entrySet()) {
            List group = (List) entry.getValue();
            Iterator iterator = group.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            Visit newest = (Visit) iterator.next();
            while (iterator.hasNext()) {
                Visit visit = (Visit) iterator.next();
                if (newest.getAt() < visit.getAt()) {
                    newest = visit;
                }
            }
            String url = newest.getUrl();
            Tab tab = (Tab) byPage.get(PagesKt.pageKey(url));
            // Unlike the grouping title, this stays empty when no title is known, rather than
            // falling back to the page key.
            String title = newest.getTitle();
            if (StringsKt.isBlank(title)) {
                title = (String) titleByKey.get(PagesKt.pageKey(url));
                if (title == null) {
                    title = "";
                }
            }
            String site = newest.getSite();
            // A linked tab can move the line forward: a newest visit at 100 with a tab last used
            // at 250 gives 250, and without a tab the visit time is used.
            long at = Math.max(newest.getAt(), tab != null ? tab.getLastUsed() : 0L);
            String tabId = tab != null ? tab.getId() : null;
            ArrayList urls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(group, 10));
            for (Object element : group) {
                urls.add(((Visit) element).getUrl());
            }
            // Duplicate URLs collapse, keeping the order in which each URL first appears among the
            // group's visits.
            List distinctUrls = CollectionsKt.toList(CollectionsKt.toMutableSet(urls));
            pageLines.add(new HistoryLine.Page(url, title, site, at, tabId, distinctUrls));
        }
        ArrayList publicPages = new ArrayList<>();
        for (Object element : list) {
            if (!((WrittenPage) element).isPrivate()) {
                publicPages.add(element);
            }
        }
        ArrayList writtenLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(publicPages, 10));
        for (Object element : publicPages) {
            writtenLines.add(new HistoryLine.Written((WrittenPage) element));
        }
        // The result is sorted newest first, and the sort is stable, so on equal times page lines
        // stay ahead of written lines.
        return CollectionsKt.sortedWith(CollectionsKt.plus(pageLines, writtenLines),
                (first, second) -> Long.compare(((HistoryLine) second).getAt(), ((HistoryLine) first).getAt()));
    }

    /**
     * Unlike lines(), this includes private tabs when the browser is in a private session, and
     * then it excludes the non-private ones.
     */
    public final List<Tab> open() {
        boolean privateSession = browser.getPrivateSession().getValue();
        Iterable tabs = (Iterable) browser.getTabs().getValue();
        ArrayList matching = new ArrayList<>();
        for (Object element : tabs) {
            Tab tab = (Tab) element;
            if (tab.getOpener() == Opener.User && tab.getPrivate() == privateSession) {
                matching.add(element);
            }
        }
        // The inner comparator holds this History and the outer one wraps it; the ordering they
        // apply is defined in those classes.
        InUseComparator byRank = new InUseComparator(15);
        byRank.rank = this;
        InUseComparator comparator = new InUseComparator(16);
        comparator.rank = byRank;
        return CollectionsKt.sortedWith(matching, comparator);
    }
}
