package com.rentevio.smartclass.student;

/**
 * Constant names must match the qa_type argument exactly, since valueOf is used.
 */
enum QuestionType {
	/**
	 * 单选题
	 */
	SingleChoice,
	/**
	 * 多选题
	 */
	MultipleChoice,
	/**
	 * 判断题
	 */
	YesNo,
	/**
	 * 填空题
	 */
	Blank,
	LongBlank,
	/**
	 * 拍照题
	 */
	Photo,
}
