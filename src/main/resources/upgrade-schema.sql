-- Tables of the host database that the upgrade services (kd.scm.srm.opplugin.upgrade) read and write; run by the stand-in's kd.bos.db.DB on its embedded H2 database.
CREATE TABLE t_pur_updateparamconfig (fid BIGINT PRIMARY KEY, fparamkey VARCHAR(100) NOT NULL, fparamvalue VARCHAR(255));
CREATE TABLE t_pur_entertype (fid BIGINT PRIMARY KEY, fisaptitude CHAR(1) DEFAULT '0', fisscene CHAR(1) DEFAULT '0', fissample CHAR(1) DEFAULT '0', fismaterial CHAR(1) DEFAULT '0', fisapprove CHAR(1) DEFAULT '0');
CREATE TABLE t_srm_entertypeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, faccessnodeid BIGINT);
CREATE TABLE t_srm_accessnode (fid BIGINT PRIMARY KEY, fbizobject VARCHAR(100));
CREATE TABLE t_pur_aptitude (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fauditstatus CHAR(1), fexamresult VARCHAR(10), fentertypeid BIGINT, fhasscene CHAR(1) DEFAULT '0', fhassample CHAR(1) DEFAULT '0', fhasmaterial CHAR(1) DEFAULT '0', fhasapprove CHAR(1) DEFAULT '0', fisautopush CHAR(1) DEFAULT ' ');
CREATE TABLE t_srm_aptitude_nodeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, faccessnodeid BIGINT, fnodestatus CHAR(1), fnodebilldate TIMESTAMP NULL);
CREATE TABLE t_pur_scene (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), faptitudenoid BIGINT, fbilldate TIMESTAMP);
CREATE TABLE t_pur_sample (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), faptitudenoid BIGINT, fbilldate TIMESTAMP);
CREATE TABLE t_pur_material (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), faptitudenoid BIGINT, fbilldate TIMESTAMP);
CREATE TABLE t_pur_approve (fid BIGINT PRIMARY KEY, faptitudenoid BIGINT, fscenenoid BIGINT, fbilldate TIMESTAMP);
CREATE TABLE t_pur_approveentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fsamplenoid BIGINT, ftestresult VARCHAR(10), ftrynoid BIGINT, ftryresult VARCHAR(10));
CREATE TABLE t_srm_approvedetail (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT NOT NULL, fseq INT, faccessnodeid BIGINT, fnodebillno VARCHAR(50), fnodestatus CHAR(1));
CREATE TABLE t_pur_indexentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, fitem VARCHAR(255), fitemscore DECIMAL(23,10), fformula VARCHAR(255), fnote VARCHAR(255), fvaluefrom DECIMAL(23,10), fvalueto DECIMAL(23,10), faccordance VARCHAR(255), fveto VARCHAR(10));
CREATE TABLE t_pur_indexentry1 (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, fisgenericrule CHAR(1));
CREATE TABLE t_pur_indexentry1sub (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT NOT NULL, fseq INT, fitem VARCHAR(255), fvaluefrom DECIMAL(23,10), fvalueto DECIMAL(23,10), fitemscore DECIMAL(23,10), fformula VARCHAR(255), fveto VARCHAR(10), faccordance VARCHAR(255), fnote VARCHAR(255));
CREATE TABLE t_srm_compconfig (fid BIGINT PRIMARY KEY, fversion VARCHAR(20));
CREATE TABLE t_pur_regsupplier (fid BIGINT PRIMARY KEY, fsupplierstatus BIGINT, fauditstatus CHAR(1), fenable CHAR(1) DEFAULT '1', fsocietycreditcode VARCHAR(100));
CREATE TABLE t_pur_black_company (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fauditstatus CHAR(1), fblacklistdeadline TIMESTAMP);
CREATE TABLE t_cr_coderule (fid BIGINT PRIMARY KEY, fbizobjectid VARCHAR(100), fenable CHAR(1));
CREATE TABLE t_cr_coderuleentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT, fformat VARCHAR(100));
-- The switches the upgrades turn on ship switched off.
INSERT INTO t_pur_updateparamconfig VALUES (1, 'enableNewAccessFlow', 'N'), (2, 'enablesupplierlifecycle', 'N'), (3, 'srmassignroletorootorg', 'N'), (4, 'newsyneassupplier', 'N');
