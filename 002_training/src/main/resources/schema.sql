-- System (sys_) and knowledge (km_) tables, one per entity in
-- module.system.entity and module.knowledge.entity.

CREATE TABLE IF NOT EXISTS sys_center (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_department (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    center_id BIGINT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    department_id BIGINT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_lecturer_level (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    department_id BIGINT,
    sort_order INT,
    description TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- status: UserStatus, stored as its int code
CREATE TABLE IF NOT EXISTS sys_lecturer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    department_id BIGINT,
    level_id BIGINT,
    status INT,
    description TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- role: UserRole name; status: UserStatus int code
CREATE TABLE IF NOT EXISTS sys_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255),
    password VARCHAR(255),
    real_name VARCHAR(255),
    phone VARCHAR(255),
    avatar VARCHAR(255),
    role VARCHAR(64),
    department_id BIGINT,
    group_id BIGINT,
    wx_userid VARCHAR(255),
    status INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- KnowledgeCreditServiceImpl relies on a unique key here: a repeated grant must raise
-- DuplicateKeyException. remark embeds a course title, hence TEXT.
CREATE TABLE IF NOT EXISTS sys_user_credits (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    credits INT,
    source_type VARCHAR(255),
    source_id BIGINT,
    remark TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_user_credits_source (user_id, source_type, source_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_category (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    parent_id BIGINT,
    department_id BIGINT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type: KnowledgeType name
CREATE TABLE IF NOT EXISTS km_courseware (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    knowledge_id BIGINT,
    title VARCHAR(255),
    type VARCHAR(64),
    file_name VARCHAR(255),
    file_url VARCHAR(255),
    file_size BIGINT,
    file_type VARCHAR(255),
    sort_order INT,
    source_type INT,
    material_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_cover_template (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    image_url VARCHAR(255),
    text_area TEXT,
    sort_order INT,
    status INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type: KnowledgeType name; status: ContentStatus name
CREATE TABLE IF NOT EXISTS km_knowledge (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    description TEXT,
    category_id BIGINT,
    department_id BIGINT,
    type VARCHAR(64),
    file_size BIGINT,
    cover_url VARCHAR(255),
    difficulty INT,
    study_type INT,
    originality INT,
    allow_download INT,
    complete_mode VARCHAR(255),
    visible_scope INT,
    reward_credits INT,
    estimated_time INT,
    status VARCHAR(64),
    view_count INT,
    creator_id BIGINT,
    publish_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_knowledge_lecturer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    knowledge_id BIGINT,
    lecturer_id BIGINT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- status: LearningStatus name (the mapper SQL compares status = 'COMPLETED'); source: LearningSource name
CREATE TABLE IF NOT EXISTS km_knowledge_progress (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    knowledge_id BIGINT,
    courseware_id BIGINT,
    department_id BIGINT,
    status VARCHAR(64),
    progress INT,
    duration BIGINT,
    video_position BIGINT,
    source VARCHAR(64),
    plan_id BIGINT,
    start_time DATETIME,
    complete_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_knowledge_review (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    knowledge_id BIGINT,
    user_id BIGINT,
    type INT,
    liked INT,
    score INT,
    content TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_knowledge_tag (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    knowledge_id BIGINT,
    tag_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS km_knowledge_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    knowledge_id BIGINT,
    target_type INT,
    target_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables of the knowledge resource (kr_), exam (ex_) and training plan (tr_) modules.

-- 知识资源文件夹实体
CREATE TABLE IF NOT EXISTS kr_folder (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(255),
    parent_id BIGINT,
    department_id BIGINT,
    visibility INT,
    creator_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 文件夹可见人员实体
CREATE TABLE IF NOT EXISTS kr_folder_visibility_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    folder_id BIGINT,
    user_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 知识资源素材实体
CREATE TABLE IF NOT EXISTS kr_material (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(255),
    folder_id BIGINT,
    department_id BIGINT,
    file_type INT,
    file_name VARCHAR(255),
    file_url VARCHAR(255),
    file_size BIGINT,
    file_ext VARCHAR(255),
    uploader_id BIGINT,
    upload_time DATETIME,
    `status` INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 素材标签关联实体
CREATE TABLE IF NOT EXISTS kr_material_tag (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tag_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 知识资源标签实体
CREATE TABLE IF NOT EXISTS kr_tag (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(255),
    group_id BIGINT,
    sort_order INT,
    `status` INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 知识资源标签组实体
CREATE TABLE IF NOT EXISTS kr_tag_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(255),
    department_id BIGINT,
    creator_id BIGINT,
    sort_order INT,
    `status` INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 考试实体
CREATE TABLE IF NOT EXISTS ex_exam (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    description TEXT,
    paper_id BIGINT,
    start_time DATETIME,
    end_time DATETIME,
    max_attempts INT,
    department_id BIGINT,
    creator_id BIGINT,
    `status` VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 考试记录实体
CREATE TABLE IF NOT EXISTS ex_exam_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    exam_id BIGINT,
    user_id BIGINT,
    attempt_no INT,
    `status` INT,
    start_time DATETIME,
    submit_time DATETIME,
    last_save_time DATETIME,
    answers TEXT,
    score INT,
    passed TINYINT(1),
    `version` INT,
    submit_source VARCHAR(64),
    review_status VARCHAR(64),
    reviewer_id BIGINT,
    review_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 考试对象实体
CREATE TABLE IF NOT EXISTS ex_exam_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    exam_id BIGINT,
    target_type VARCHAR(64),
    target_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 试卷实体
CREATE TABLE IF NOT EXISTS ex_paper (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    description TEXT,
    total_score INT,
    duration INT,
    pass_score INT,
    department_id BIGINT,
    creator_id BIGINT,
    `status` VARCHAR(64),
    publish_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 试卷题目关联实体
CREATE TABLE IF NOT EXISTS ex_paper_question (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    paper_id BIGINT,
    question_id BIGINT,
    score INT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 题目实体
CREATE TABLE IF NOT EXISTS ex_question (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `type` VARCHAR(64),
    `content` TEXT,
    `options` TEXT,
    answer TEXT,
    analysis TEXT,
    category_id BIGINT,
    department_id BIGINT,
    creator_id BIGINT,
    `status` VARCHAR(64),
    publish_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 题目分类实体
CREATE TABLE IF NOT EXISTS ex_question_category (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(255),
    parent_id BIGINT,
    department_id BIGINT,
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 培训计划考试实体
CREATE TABLE IF NOT EXISTS tr_plan_exam (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_id BIGINT,
    exam_id BIGINT,
    `required` TINYINT(1),
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 培训计划进度实体
CREATE TABLE IF NOT EXISTS tr_plan_progress (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_id BIGINT,
    knowledge_id BIGINT,
    user_id BIGINT,
    completed TINYINT(1),
    complete_time DATETIME,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 培训计划对象实体
CREATE TABLE IF NOT EXISTS tr_plan_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_id BIGINT,
    target_type VARCHAR(64),
    target_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 培训计划实体
CREATE TABLE IF NOT EXISTS tr_training_plan (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    description TEXT,
    start_date DATE,
    end_date DATE,
    department_id BIGINT,
    `status` VARCHAR(64),
    creator_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tr_plan_knowledge (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_id BIGINT,
    knowledge_id BIGINT,
    `required` TINYINT(1),
    sort_order INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tr_annual_plan (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_name VARCHAR(255),
    plan_year INT,
    training_theme VARCHAR(255),
    training_form INT,
    purpose TEXT,
    training_year_month VARCHAR(32),
    trainee_count INT,
    session_count INT,
    execute_department_id BIGINT,
    responsible_person_id BIGINT,
    executor_ids VARCHAR(1024),
    `status` VARCHAR(64),
    source_type INT,
    source_demand_id BIGINT,
    creator_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tr_monthly_plan (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plan_name VARCHAR(255),
    plan_month VARCHAR(32),
    training_theme VARCHAR(255),
    training_form INT,
    purpose TEXT,
    training_year_month VARCHAR(32),
    trainee_count INT,
    session_count INT,
    execute_department_id BIGINT,
    responsible_person_id BIGINT,
    executor_ids VARCHAR(1024),
    `status` VARCHAR(64),
    creator_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tr_training_demand (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    training_form INT,
    purpose TEXT,
    estimated_time DATE,
    trainee_count INT,
    session_count INT,
    department_id BIGINT,
    applicant_id BIGINT,
    `status` INT,
    reviewer_id BIGINT,
    review_time DATETIME,
    review_remark TEXT,
    creator_id BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
