/*
 * Expands one news item into the authors it mentions and feeds each of them to an
 * AddAuthorHandler, so every person in a news entry gets stored. The parent class calls convert
 * for each item and forwards the returned authors one by one.
 */
package com.renmenix.findery.api.handlers;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import java.util.List;

public class AddNewsItemUsers extends MultiChildObjectHandler<NewsItem, Author> {

    public AddNewsItemUsers(DatabaseTransaction transaction, AuthorsRepository authorsRepo, UserAuthorsRepository userAuthorsRepo) {
        super(new AddAuthorHandler(transaction, authorsRepo, userAuthorsRepo));
    }

    @Override
    protected Iterable<Author> convert(NewsItem outer) {

        // Order is the acting user, the followee, then the note, notemap and comment authors.
        // Duplicates are kept, so one author can be passed to the inner handler more than once.
        List<Author> authors = Lists.newArrayList();

        // These are added even when null; the filter at the end drops them.
        authors.add(outer.getUser());
        authors.add(outer.getFollowee());

        Note n = outer.getNote();
        Notemap nm = outer.getNotemap();
        Comment c = outer.getComment();

        if (n != null) {
            authors.add(n.getAuthor());
        }
        if (nm != null) {
            authors.add(nm.getAuthor());
        }
        // Comment author id might be null; such authors are skipped.
        if(c != null) {
            Author a = c.getAuthor();
            if(a.getId() != null) {
                authors.add(c.getAuthor());
            }
        }

        // Iterables.filter returns a lazy view, so the null check runs while the parent iterates
        // over the result.
        return Iterables.filter(authors, new Predicate<Author>() {
            @Override
            public boolean apply(Author a) {
                return (a != null);
            }
        });
    }
}
