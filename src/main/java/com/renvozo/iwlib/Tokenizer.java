package com.renvozo.iwlib;

/**
 * Splits a string on a separator, field by field. Empty fields are kept, and once the text is used
 * up every further field is "".
 */
public class Tokenizer
{
    private String src;
    private String separator;
    private int pos = 0;

    public Tokenizer(String src, String separator)
    {
        this.src = src;
        this.separator = separator;
    }

    public String nextToken()
    {
        if (pos >= src.length())
            return "";
        int end = src.indexOf(separator, pos);
        if (end < 0)
            end = src.length();
        String token = src.substring(pos, end);
        pos = end + separator.length();
        return token;
    }

    public long nextTokenI()
    {
        return Util.atoi(nextToken());
    }
}
