/*
 * Lets NewsFragment ask its host to refresh stories and read them.
 */
package com.quavaren.relevantradio;

import com.quavaren.relevantradio.data.NewsStory;

import java.util.List;

public interface NewsProvider {

    void refreshNewsStories();
    List<NewsStory> getNewsStories();
}
