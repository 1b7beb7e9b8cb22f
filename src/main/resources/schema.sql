-- Tables of ejc-ai, one per entity. Every table carries the BaseEntity columns
-- id, tenant_id, create_user_code, create_time and update_time.
-- Run at each start, so every statement must be safe to repeat.

CREATE TABLE IF NOT EXISTS ejc_ai_agent (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    code VARCHAR(128),
    name VARCHAR(255),
    model_id BIGINT,
    prompt LONGTEXT,
    KEY idx_ejc_ai_agent_code (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_model (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    platform INT,
    base_url VARCHAR(1000),
    model_name VARCHAR(255),
    app_config TEXT,
    model_state INT,
    embedding_model_flag INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_base (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    code VARCHAR(128),
    name VARCHAR(255),
    retrieve_min_score DECIMAL(10,4),
    retrieve_max_results INT,
    KEY idx_ejc_ai_knowledge_base_code (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_item (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    knowledge_base_id BIGINT,
    file_name VARCHAR(500),
    file_code VARCHAR(128),
    file_url VARCHAR(1000),
    embedding_count INT,
    sequence INT,
    KEY idx_ejc_ai_knowledge_item_base (knowledge_base_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_item_table_index (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    item_id BIGINT,
    indexs TEXT,
    tags TEXT,
    titles TEXT,
    KEY idx_ejc_ai_knowledge_item_table_index_item (item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_embedding (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    item_id BIGINT,
    content LONGTEXT,
    init_content LONGTEXT,
    table_content LONGTEXT,
    slice_state INT,
    type INT,
    sequence INT,
    KEY idx_ejc_ai_knowledge_embedding_item (item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_embedding_points (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    embedding_id BIGINT,
    uuid VARCHAR(64),
    content LONGTEXT,
    init_content LONGTEXT,
    vector LONGTEXT,
    type INT,
    sequence INT,
    KEY idx_ejc_ai_knowledge_embedding_points_embedding (embedding_id),
    KEY idx_ejc_ai_knowledge_embedding_points_uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_knowledge_message (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    embedding_ids_str TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_ext_dict_category (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    knowledge_base_id BIGINT,
    name VARCHAR(255),
    inner_code VARCHAR(64),
    sequence INT,
    KEY idx_ejc_ai_ext_dict_category_base (knowledge_base_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_ext_dict (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    field VARCHAR(500),
    knowledge_base_code VARCHAR(128),
    ext_dict_category_id BIGINT,
    knowledge_base_id BIGINT,
    KEY idx_ejc_ai_ext_dict_base (knowledge_base_id),
    KEY idx_ejc_ai_ext_dict_code (knowledge_base_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_ext_dict_relation (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    embedding_id BIGINT,
    ext_dict_id BIGINT,
    field VARCHAR(500),
    type INT,
    KEY idx_ejc_ai_ext_dict_relation_embedding (embedding_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_sync_lock (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    lock_state TINYINT(1),
    run_state TINYINT(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_chatexcel (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    excel_code VARCHAR(64),
    excel_name VARCHAR(255),
    content_json LONGTEXT,
    create_table_sql TEXT,
    table_header_row_count INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_chatexcel_msg (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    parent_id BIGINT,
    chatexcel_id BIGINT,
    user_id BIGINT,
    data_type VARCHAR(32),
    content LONGTEXT,
    data_content LONGTEXT,
    KEY idx_ejc_ai_chatexcel_msg_chatexcel (chatexcel_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_audititem_category (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    category_code VARCHAR(128),
    category_name VARCHAR(255),
    sequence INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_audititem (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    category_id BIGINT,
    audit_item_name VARCHAR(1000),
    audit_item_property VARCHAR(255),
    sequence INT,
    KEY idx_ejc_ai_audititem_category (category_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_audititem_value (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    item_id BIGINT,
    item_value TEXT,
    item_level VARCHAR(255),
    KEY idx_ejc_ai_audititem_value_item (item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_auditcontent (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    category_id BIGINT,
    category_name VARCHAR(255),
    file_name VARCHAR(500),
    upload_user_id BIGINT,
    upload_date DATETIME,
    loading_finished INT,
    issue_date DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_auditcontent_detail (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    audit_content_id BIGINT,
    item_id BIGINT,
    item_name VARCHAR(1000),
    item_property VARCHAR(255),
    item_content LONGTEXT,
    sequence INT,
    KEY idx_ejc_ai_auditcontent_detail_content (audit_content_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_auditresult (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    audit_content_id BIGINT,
    audit_content_detail_id BIGINT,
    risk_type TEXT,
    risk_level VARCHAR(255),
    modify_suggestion TEXT,
    modify_reason TEXT,
    sequence INT,
    KEY idx_ejc_ai_auditresult_detail (audit_content_detail_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_bill (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    code VARCHAR(128),
    bill_name VARCHAR(255),
    app_name VARCHAR(255),
    metadata_id BIGINT,
    before_save_url VARCHAR(1000),
    new_bill_url VARCHAR(1000),
    detail_url VARCHAR(1000),
    nodes TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_smart_bill (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    shipper VARCHAR(500),
    recipient VARCHAR(500),
    car_num VARCHAR(255),
    send_date VARCHAR(255),
    other_info TEXT,
    say_memo TEXT,
    bill_state INT,
    bill_date DATETIME,
    bill_code VARCHAR(64),
    material_names TEXT,
    instore_state INT,
    markdown_info LONGTEXT,
    image_url VARCHAR(1000),
    identify_state INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_smart_bill_detail (
    id BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    create_user_code VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    pid BIGINT,
    material_id BIGINT,
    material_code VARCHAR(128),
    material_name VARCHAR(500),
    material_type_id BIGINT,
    material_type_name VARCHAR(255),
    spec VARCHAR(500),
    unit VARCHAR(255),
    brand VARCHAR(255),
    num DECIMAL(24,8),
    price DECIMAL(24,8),
    money DECIMAL(24,8),
    memo TEXT,
    ocr_name VARCHAR(500),
    ocr_spec VARCHAR(500),
    ocr_unit VARCHAR(255),
    ocr_info TEXT,
    source_type VARCHAR(32),
    match_state INT,
    KEY idx_ejc_ai_smart_bill_detail_pid (pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;

CREATE TABLE IF NOT EXISTS ejc_ai_material (
    id BIGINT NOT NULL PRIMARY KEY,
    categoryid VARCHAR(64),
    categoryname VARCHAR(255),
    propertyid VARCHAR(64),
    propertyname VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
;
