/*
 * Carries one vote for an article: a boolean vote and the article id, each with a getter and
 * setter tagged by the same serialized name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;
import com.ralrolor.mobihelp.util.serialization.SerializedGetter;
import com.ralrolor.mobihelp.util.serialization.SerializedSetter;

@SerializableClass(name = "VotingRequest")
public class VotingRequest implements ServiceRequest {
    /**
     * Defaults to false until setVote is called, so a request built without it holds a false vote.
     */
    private boolean vote;
    private String articleId;

    @SerializedGetter(name = "articleId")
    public String getArticleId() {
        return articleId;
    }

    @SerializedSetter(name = "articleId")
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @SerializedSetter(name = "vote")
    public void setVote(boolean vote) {
        this.vote = vote;
    }

    @SerializedGetter(name = "vote")
    public boolean getVote() { return vote; }
}
