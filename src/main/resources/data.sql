INSERT IGNORE INTO ejc_ai_model (id, tenant_id, create_time, update_time, platform, base_url, model_name, model_state, embedding_model_flag)
VALUES (1, 999999, NOW(), NOW(), 1, 'http://127.0.0.1:11434', 'bge-small-zh-v1.5', 1, 1);
INSERT IGNORE INTO ejc_ai_model (id, tenant_id, create_time, update_time, platform, base_url, model_name, model_state, embedding_model_flag)
VALUES (2, 999999, NOW(), NOW(), 1, 'http://127.0.0.1:11434', 'qwen2.5:7b', 1, 0);
INSERT IGNORE INTO ejc_ai_agent (id, tenant_id, create_time, update_time, code, name, model_id, prompt)
VALUES (11, 999999, NOW(), NOW(), 'Yql_MaterialIdentify', '物资匹配', 2,
'你是物资匹配助手。从知识库内容中找出与请求物资最匹配的一条物资，只回答 ```json {"id": 请求中的id, "materialId": 该物资的物资id}```，没有匹配的物资时 materialId 为空。');
INSERT IGNORE INTO ejc_ai_agent (id, tenant_id, create_time, update_time, code, name, model_id, prompt)
VALUES (12, 999999, NOW(), NOW(), 'Yql_ChatExcel', 'ChatExcel', 2, NULL);
INSERT IGNORE INTO ejc_ai_agent (id, tenant_id, create_time, update_time, code, name, model_id, prompt)
VALUES (13, 999999, NOW(), NOW(), 'Yql_AuditDoc', '智审', 2, NULL);
INSERT IGNORE INTO ejc_ai_agent (id, tenant_id, create_time, update_time, code, name, model_id, prompt)
VALUES (14, 999999, NOW(), NOW(), 'Yql_ExtractEmbeddingKeyword', '切片关键词抽取', 2, NULL);
INSERT IGNORE INTO ejc_ai_agent (id, tenant_id, create_time, update_time, code, name, model_id, prompt)
VALUES (15, 999999, NOW(), NOW(), 'krn3yvv1tl', '物资识别', 2,
'你是物资识别助手。根据项目描述和项目特征描述识别物资的分类和属性，只回答 ```json {"分类信息": {"分类ID": "", "分类名称": ""}, "匹配属性": [{"属性ID": "", "属性名称": "", "属性值ID": "", "属性值": ""}], "扩展属性": [{"属性名称": "", "属性值": ""}]}```');
