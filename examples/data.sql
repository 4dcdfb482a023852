-- Example data for the start commands; Merge keeps it runnable again on a file database.
Merge Into SysUser(Id, RealName) Key(Id) Values (1, 'Иванова Анна'), (2, 'Петров Олег');
Merge Into PayOrder(Id, DocumentClass_Id, Document_Id, Budget_Id, Version, ExtStatus_Id) Key(Id) Values
(1001, 5, 501, 10, 1, 0), (1002, 5, 502, 10, 3, 0), (1003, 24, 503, 20, 1, 0);
Merge Into RegPassingFk(Id, DocumentClass_Id, Document_Id, Budget_Id, Version, ExtStatus_Id) Key(Id) Values (3001, 137, 701, 10, 2, 0);
Merge Into PayDetail(Id, DocumentClass_Id, Document_Id, Budget_Id, Version, ExtStatus_Id, RegPassingFk_Id, DispStatus_Id) Key(Id) Values
(4001, 114, 801, 10, 1, 0, 701, 16), (4002, 114, 802, 10, 1, 0, 701, 16), (4003, 114, 803, 10, 1, 0, 701, 3);
Merge Into SysParam(Name, ParamValue) Key(Name) Values ('EXCH_DIR', '/var/exchange');
Merge Into SysParamBudget(Budget_Id, PageName, ParamName, ParamValue) Key(Budget_Id, PageName, ParamName) Values (10, 'PayOrder', 'SIGN_COUNT', '2');
Merge Into DocumentAccess(User_Id, DocumentClass_Id, AccessMode) Key(User_Id, DocumentClass_Id) Values (1, 5, 3);
Delete From DocumentAction Where User_Id = 1;
Insert Into DocumentAction(User_Id, DocumentClass_Id, Action, Status) Values (1, 5, 'sign', 'new');
