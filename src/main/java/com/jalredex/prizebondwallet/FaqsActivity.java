/*
 * Builds the FAQ screen as a two-line list: each row is a map with the keys "Question" and
 * "Answer", which SimpleAdapter binds to the two text views of the platform's simple_list_item_2
 * layout. The up arrow acts as back.
 */
package com.jalredex.prizebondwallet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Questions and answers from the faq_questions and faq_answers arrays, paired by position.
 */
public class FaqsActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_faqs);

        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // The loop runs over the number of questions, so the answers array must be at least as
        // long; a shorter one throws ArrayIndexOutOfBoundsException here, and any extra answers
        // are dropped.
        for (int i = 0; i < questions.length; i++)
        {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("Question", questions[i]);
            item.put("Answer", answers[i]);
            list.add(item);
        }

        // The key array and the id array pair by position: "Question" fills text1 (the upper line)
        // and "Answer" fills text2.
        SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
                new String[]{"Question", "Answer"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.listFaqs)).setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
