-- Tables the upgrade tasks reach with SQL (use orgs of attendance rules, attendance plan entries,
-- mobile self-service configs).
CREATE TABLE IF NOT EXISTS t_wtp_attendrule_u (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS t_wtp_attendplanentry (
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    fattruleid BIGINT,
    fentryboid BIGINT,
    fid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS t_wtp_mobileconf (
    fid BIGINT PRIMARY KEY,
    fselectedbill VARCHAR(255)
);
