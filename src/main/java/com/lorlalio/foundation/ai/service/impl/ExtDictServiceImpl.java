/*
 * Finds which dictionary fields of a knowledge base match a set of words. Both public methods
 * parse the quoted word list with parseWords and return "" early when the base is missing or no
 * word is left. Otherwise they pass the list to a mapper query and reduce its result with join
 * into a de-duplicated, comma-joined string.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.foundation.ai.mapper.ExtDictMapper;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("extDictService")
public class ExtDictServiceImpl extends BaseServiceImpl<ExtDictMapper, ExtDictEntity> implements IExtDictService {

    @Override
    public String queryDictNameStr(Long knowledgeBaseId, String words) {
        List<String> wordList = parseWords(words);
        // Returning here keeps an empty word list from ever reaching the mapper query.
        if (knowledgeBaseId == null || wordList.isEmpty()) {
            return "";
        }
        return join(baseMapper.queryDictNames(knowledgeBaseId, wordList));
    }

    @Override
    public String queryDictNameStrByCode(String knowledgeBaseCode, String words) {
        List<String> wordList = parseWords(words);
        if (StringUtils.isBlank(knowledgeBaseCode) || wordList.isEmpty()) {
            return "";
        }
        return join(baseMapper.queryDictNamesByCode(knowledgeBaseCode, wordList));
    }

    /**
     * Turns 'a','b' into [a, b]. Words are trimmed, stripped of their quotes, and blanks and repeats
     * dropped; the words only ever reach the SQL as parameters.
     */
    private List<String> parseWords(String words) {
        Set<String> wordSet = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(words)) {
            // Words are split on commas only; for example, " 'a', 'b','a',''" gives [a, b], since
            // the repeat is dropped and the empty word is blank.
            for (String word : words.split(",")) {
                word = word.trim();
                // At most one leading quote and one trailing quote are removed, so inner quotes
                // stay: 'it's' becomes it's.
                if (word.startsWith("'")) {
                    word = word.substring(1);
                }
                if (word.endsWith("'")) {
                    word = word.substring(0, word.length() - 1);
                }
                if (StringUtils.isNotBlank(word)) {
                    wordSet.add(word);
                }
            }
        }
        // The LinkedHashSet keeps first-seen order while dropping repeats.
        return new ArrayList<>(wordSet);
    }

    /**
     * Drops blank and repeated fields and keeps first-seen order; a null or empty list gives "".
     */
    private String join(List<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }
        Set<String> fieldSet = new LinkedHashSet<>();
        for (String field : fields) {
            if (StringUtils.isNotBlank(field)) {
                fieldSet.add(field);
            }
        }
        return String.join(",", fieldSet);
    }
}
