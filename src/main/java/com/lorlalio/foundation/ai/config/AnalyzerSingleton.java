/*
 * Runs a standalone demo that splits a fixed Chinese sentence into words with the IK analyzer in
 * smart mode and prints each token on its own line. It builds a new analyzer on each run.
 */
package com.lorlalio.foundation.ai.config;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class AnalyzerSingleton {

    public static void main(String[] args) {

        Analyzer analyzer = new IKAnalyzer(true); // true表示使用智能分词模式

        try {
            // 待分词的中文文本
            String text = "可以直接将流转换为块间重叠字节数组";

            // 创建分词器
            TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(text));

            // 重置分词器
            tokenStream.reset();

            // 获取分词属性
            CharTermAttribute charTermAttr = tokenStream.getAttribute(CharTermAttribute.class);

            // 循环遍历分词结果
            while (tokenStream.incrementToken()) {
                // The attribute object is shared and refilled by every incrementToken() call, so
                // its text has to be read inside the loop before the stream advances.
                System.out.println(charTermAttr.toString());
            }

        } catch (IOException e) {
        }

    }
    }
