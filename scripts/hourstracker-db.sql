-- Schema and first rows of src/main/assets/hourstracker.db, the bundled database that the app copies on first launch.
-- Rebuild: rm -f src/main/assets/hourstracker.db && sqlite3 src/main/assets/hourstracker.db < scripts/hourstracker-db.sql
-- Dates are TEXT (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss); minutes and codes INTEGER; money and
-- rates TEXT, so they read back exactly as written. No set_DBVersion: the app adds it.
CREATE TABLE jobs (
    job_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    job_Title TEXT,
    job_Status INTEGER DEFAULT 0,
    job_HourlyRate TEXT DEFAULT '0',
    job_PayPeriod INTEGER DEFAULT 1,
    job_PayPeriodDate1 TEXT,
    job_PayPeriodDate2 TEXT,
    job_WeeklyOT1Rate TEXT DEFAULT '1',
    job_WeeklyOT1AfterMinutes INTEGER DEFAULT 0,
    job_WeeklyOT2Rate TEXT DEFAULT '1',
    job_WeeklyOT2AfterMinutes INTEGER DEFAULT 0,
    job_DailyOT1Rate TEXT DEFAULT '1',
    job_DailyOT1AfterMinutes INTEGER DEFAULT 0,
    job_DailyOT2Rate TEXT DEFAULT '1',
    job_DailyOT2AfterMinutes INTEGER DEFAULT 0,
    job_RoundingMode INTEGER DEFAULT 1,
    job_RoundingTime INTEGER DEFAULT 0,
    job_TaxRate TEXT DEFAULT '0',
    job_FlatDeduction TEXT DEFAULT '0',
    job_DoubleDippingOT INTEGER DEFAULT 0,
    job_ClockOutReminderWeekly INTEGER DEFAULT 0,
    job_ClockOutReminderDaily INTEGER DEFAULT 0
);
CREATE TABLE entries (
    ent_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    ent_JobID INTEGER,
    ent_Status INTEGER DEFAULT 1,
    ent_Date TEXT,
    ent_ClockIn TEXT,
    ent_ClockOut TEXT,
    ent_BreakDuration INTEGER DEFAULT 0,
    ent_Duration INTEGER DEFAULT 0,
    ent_StraightTime INTEGER DEFAULT 0,
    ent_HourlyRate TEXT DEFAULT '0',
    ent_StraightEarning TEXT DEFAULT '0',
    ent_Overtime INTEGER DEFAULT 0,
    ent_OvertimeEarning TEXT DEFAULT '0',
    ent_TotalEarning TEXT DEFAULT '0',
    ent_OTEntry INTEGER DEFAULT 0
);
CREATE TABLE breaks (
    br_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    br_EntryID INTEGER,
    br_StartTime TEXT,
    br_EndTime TEXT,
    br_Duration INTEGER DEFAULT 0
);
CREATE TABLE comments (
    com_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    com_EntryID INTEGER,
    com_Comments TEXT
);
CREATE TABLE settings (
    set_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    set_CurrencyCode TEXT,
    set_CurrencySymbol TEXT,
    set_TimeFormat INTEGER,
    set_ElapsedTimeFormat INTEGER,
    set_CountTimeFor INTEGER,
    set_ReminderTime TEXT,
    set_ReminderDays TEXT,
    set_CommentOnClockOut INTEGER,
    set_OneJobAtTime INTEGER,
    set_WeekStartDay INTEGER
);
CREATE TABLE currency (
    cur_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    cur_Code TEXT,
    cur_Name TEXT,
    cur_Symbol TEXT,
    cur_Hex TEXT,
    cur_Locale TEXT
);
-- Switches: 1 = on, 2 = off. Time format 1 = 12-hour (replaced by the device's on first launch).
INSERT INTO settings (set_CurrencyCode, set_CurrencySymbol, set_TimeFormat, set_ElapsedTimeFormat,
    set_CountTimeFor, set_ReminderTime, set_ReminderDays, set_CommentOnClockOut, set_OneJobAtTime,
    set_WeekStartDay)
    VALUES ('USD', '$', 1, 1, 1, '09:00:00', '0000000', 1, 1, 1);
INSERT INTO currency (cur_Code, cur_Name, cur_Symbol, cur_Locale) VALUES
    ('AUD', 'Australian Dollar', '$', 'en_AU'),
    ('BRL', 'Brazilian Real', 'R$', 'pt_BR'),
    ('CAD', 'Canadian Dollar', '$', 'en_CA'),
    ('CHF', 'Swiss Franc', 'CHF', 'de_CH'),
    ('CNY', 'Chinese Yuan', '¥', 'zh_CN'),
    ('EUR', 'Euro', '€', 'de_DE'),
    ('GBP', 'British Pound', '£', 'en_GB'),
    ('INR', 'Indian Rupee', '₹', 'en_IN'),
    ('JPY', 'Japanese Yen', '¥', 'ja_JP'),
    ('MXN', 'Mexican Peso', '$', 'es_MX'),
    ('NZD', 'New Zealand Dollar', '$', 'en_NZ'),
    ('USD', 'US Dollar', '$', 'en_US'),
    ('ZAR', 'South African Rand', 'R', 'en_ZA');
